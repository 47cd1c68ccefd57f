/*
 * Declares a client combining SoapClient with IWebServiceClient, adding no members.
 */
package com.lanrolin.asig.soap;

public class WebServiceClient2 extends SoapClient implements IWebServiceClient
{
}

/*
 * Subclass of WebDynamicInvoker that adds nothing; the constructor forwards the URL unchanged.
 */
package com.lanrolin.asig.soap;

public class WebDynamicInvokerOld extends WebDynamicInvoker
{
	public WebDynamicInvokerOld(String url)
	{
		super(url);
	}
}

/*
 * Parses one WSDL with Axis when constructed and answers questions from the parser's symbol table:
 * service names, port names and an operation's parameter list. invoke looks up that list and
 * builds an Axis Call for the named port and operation. It converts text arguments to the Java
 * classes that the call's type mapping gives for their XML types. It then gathers the return value
 * and the output parameters into an ordered map. Services are found by the local part of their
 * QName, scanning all symbol-table entries on each lookup, so nothing is cached beyond the parser
 * itself.
 */
package com.lanrolin.asig.soap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.wsdl.Operation;
import javax.wsdl.Port;
import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.utils.JavaUtils;
import org.apache.axis.wsdl.gen.Parser;
import org.apache.axis.wsdl.symbolTable.BindingEntry;
import org.apache.axis.wsdl.symbolTable.Parameter;
import org.apache.axis.wsdl.symbolTable.Parameters;
import org.apache.axis.wsdl.symbolTable.ServiceEntry;
import org.apache.axis.wsdl.symbolTable.SymbolTable;

/**
 * 按WSDL动态调用Web服务:列出服务、端口和操作参数,并按WSDL声明的类型转换文本参数后调用.
 *
 */
public class WebDynamicInvoker
{
	/**
	 * Holds the parsed WSDL; every lookup, and each Service built in invoke, reads from it.
	 */
	private Parser wsdlParser = new Parser();

	/**
	 * 读取并解析wsdlUrl,读取失败时抛出IllegalArgumentException.
	 */
	public WebDynamicInvoker(String wsdlUrl)
	{
		try
		{
			// Any failure to read or parse, checked or unchecked, becomes an
			// IllegalArgumentException carrying the URL and the original cause.
			wsdlParser.run(wsdlUrl);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("读取WSDL失败:" + wsdlUrl, e);
		}
	}

	/** WSDL中所有服务的名称 */
	public Vector enumServiceNames()
	{
		Vector names = new Vector();
		Vector services = serviceEntries();
		for (int i = 0; i < services.size(); i++)
			names.add(((ServiceEntry) services.get(i)).getQName().getLocalPart());
		return names;
	}

	/** 服务下所有端口的名称,服务不存在时为空 */
	public Vector enumPortNames(String serviceName)
	{
		Vector names = new Vector();
		javax.wsdl.Service service = getService(serviceName);
		if (service != null)
			names.addAll(service.getPorts().keySet());
		return names;
	}

	/** 操作的参数定义,找不到服务、端口或操作时返回null */
	public Parameters enumParameters(String serviceName, String portName, String operationName)
	{
		javax.wsdl.Service service = getService(serviceName);
		if (service == null)
			return null;
		// Ports are matched by their exact key in the WSDL service's port map.
		Port port = service.getPort(portName);
		if (port == null)
			return null;
		SymbolTable symbolTable = wsdlParser.getSymbolTable();
		// Parameters come from the binding entry, keyed by WSDL Operation. The loop matches on
		// operation name only, so with overloaded names the first one the HashMap yields wins.
		BindingEntry bindingEntry = symbolTable.getBindingEntry(port.getBinding().getQName());
		HashMap operations = bindingEntry.getParameters();
		for (Iterator it = operations.keySet().iterator(); it.hasNext();)
		{
			Operation operation = (Operation) it.next();
			if (operation.getName().equals(operationName))
				return (Parameters) operations.get(operation);
		}
		return null;
	}

	/**
	 * 调用操作:文本参数按WSDL声明的类型转换.
	 * @return 返回值在前,其后为各输出参数,均以参数名为键
	 */
	public Map invoke(String serviceName, String portName, String operationName, Vector args) throws Exception
	{
		Parameters parameters = enumParameters(serviceName, portName, operationName);
		if (parameters == null)
			throw new IllegalArgumentException("找不到操作:" + serviceName + "/" + portName + "/" + operationName);

		// getService cannot return null here, because enumParameters has just found the service
		// under the same name.
		Service service = new Service(wsdlParser, getService(serviceName).getQName());
		// The port is addressed by a QName with no namespace, built from the port name alone.
		Call call = (Call) service.createCall(new QName(portName), operationName);

		Vector inputs = new Vector();
		// Arguments are consumed in order, for every parameter whose mode is not OUT. For example,
		// with parameters (a IN, b OUT, c IN) and args ("1", "2"), a gets "1" and c gets "2".
		// Missing args become null, and extra args are ignored.
		for (int i = 0; i < parameters.list.size(); i++)
		{
			Parameter p = (Parameter) parameters.list.get(i);
			if (p.getMode() == Parameter.OUT)
				continue;
			Object value = inputs.size() < args.size() ? args.get(inputs.size()) : null;
			// Only String values with a declared type are converted; other objects pass through as
			// given.
			if (value instanceof String && p.getType() != null)
				value = toType((String) value, p.getType().getQName(), call);
			inputs.add(value);
		}

		// The array holds exactly one value per non-OUT parameter, in WSDL order.
		Object ret = call.invoke(inputs.toArray());

		Map result = new LinkedHashMap();
		// The return value goes in first, under the return parameter's name or under "return" when
		// none is declared. A null return is still stored.
		result.put(parameters.returnParam == null ? "return" : parameters.returnParam.getName(), ret);
		Map outputs = call.getOutputParams();
		for (Iterator it = outputs.keySet().iterator(); it.hasNext();)
		{
			Object key = it.next();
			// Output keys are reduced to their local part. An output whose name equals the return
			// key therefore replaces that entry's value, keeping its first position.
			String name = key instanceof QName ? ((QName) key).getLocalPart() : key.toString();
			result.put(name, outputs.get(key));
		}
		return result;
	}

	private Vector serviceEntries()
	{
		Vector services = new Vector();
		// Each symbol-table value is a Vector of entries sharing one name; only the ServiceEntry
		// objects are kept.
		Iterator entries = wsdlParser.getSymbolTable().getHashMap().values().iterator();
		while (entries.hasNext())
		{
			Vector v = (Vector) entries.next();
			for (int i = 0; i < v.size(); i++)
			{
				if (v.get(i) instanceof ServiceEntry)
					services.add(v.get(i));
			}
		}
		return services;
	}

	private javax.wsdl.Service getService(String serviceName)
	{
		Vector services = serviceEntries();
		for (int i = 0; i < services.size(); i++)
		{
			ServiceEntry entry = (ServiceEntry) services.get(i);
			// Matching ignores namespaces, so the first service whose local name matches is used.
			if (entry.getQName().getLocalPart().equals(serviceName))
				return entry.getService();
		}
		return null;
	}

	/** 按XML类型对应的Java类转换文本,无法转换时保留文本 */
	private Object toType(String text, QName xmlType, Call call)
	{
		// The class comes from the Call's type mapping, so an XML type it does not map keeps the
		// raw text.
		Class type = call.getTypeMapping().getClassForQName(xmlType);
		if (type == null || type == String.class)
			return text;
		if (type.isPrimitive())
			type = JavaUtils.getWrapperClass(type);
		try
		{
			// Calls the class's single-String constructor on the trimmed text. For example, " 42 "
			// typed xsd:int gives Integer 42. "abc" throws inside the constructor and falls back
			// to the original untrimmed text.
			return type.getConstructor(new Class[] { String.class }).newInstance(new Object[] { text.trim() });
		}
		catch (Exception e)
		{
			return text;
		}
	}
}

/*
 * Swaps in an otherManufacturer block on the live configuration before the tests and detaches it
 * afterwards. It then sends SERVICE documents whose child element names a manufacturer, an unknown
 * service, or a broken entry.
 */
package com.lanrolin.asig.main;

import static com.lanrolin.asig.main.AsigServiceDbTest.assertHas;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Other-manufacturer plug-ins through AsigService.executeXML. None ships, so the test hands one in
 * as a deployer would: a class implementing IAsigOther and its manufacturer entry in the config.
 */
public class ExecuteOtherPluginTest {
	/**
	 * Kept so the AfterClass step can detach exactly the block this class added.
	 */
	private static Element entries;

	/**
	 * Answers with the input length, so the test can tell the plug-in received the whole request.
	 */
	public static class EchoPlugin implements IAsigOther {
		public String executeXML(String xml) {
			return "<SERVICE><ECHO>" + xml.length() + "</ECHO></SERVICE>";
		}
	}

	private static Element manufacturer(String name, String javaBean) {
		return new Element("manufacturer").setAttribute("name", name).setAttribute("javaBean", javaBean);
	}

	@BeforeClass
	public static void handInPlugins() {
		Element root = ProtocolManager.getInstance().getCfgDocument().getRootElement();
		// Drops an existing otherManufacturer element first, so that ECHO and BROKEN are the
		// entries this class adds.
		root.removeChild("otherManufacturer");
		entries = new Element("otherManufacturer");
		entries.addContent(manufacturer("ECHO", EchoPlugin.class.getName()));
		// Names a class that does not exist, to produce the configuration-error reply.
		entries.addContent(manufacturer("BROKEN", "com.lanrolin.asig.main.NoSuchPlugin"));
		root.addContent(entries);
	}

	@AfterClass
	public static void removePlugins() {
		entries.detach();
	}

	@Test
	public void pluginAnswersAndUnknownServicesGetErrors() {
		AsigService service = new AsigService();
		String xml = "<SERVICE><ECHO a=\"1\"/></SERVICE>";
		assertHas(service.executeXML(xml), "<SERVICE><ECHO>" + xml.length() + "</ECHO></SERVICE>");
		assertHas(service.executeXML("<SERVICE><OTHER/></SERVICE>"), "<ERROR MESSAGE=\"不支持的服务OTHER\"/>");
		assertHas(service.executeXML("<SERVICE><BROKEN/></SERVICE>"), "<ERROR MESSAGE=\"接口配置或接口实现有问题BROKEN\"/>");
	}
}

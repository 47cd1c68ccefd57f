/*
 * STAND-IN for an EJB container (not part of the gateway; kept out of the war).
 * A JNDI InitialContextFactory whose context answers the one name that
 * ProtocolInterface.callEjb looks up with a home whose create() gives an
 * AsigUniversalInterface handing the XML to ProtocolManager.call in this JVM,
 * standing in for the other gateway behind a toEjbAsig access.
 */
package ejbstub;

import com.lanrolin.asig.ejb.Universal.AsigUniversalInterface;
import com.lanrolin.asig.ejb.Universal.AsigUniversalInterfaceHome;
import com.lanrolin.asig.main.ProtocolManager;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class AsigEjbStubContextFactory implements InitialContextFactory {
	static final String HOME = "ejb/com/lanrolin/asig/ejb/Universal/AsigUniversalInterfaceHome";

	public Context getInitialContext(Hashtable environment) throws NamingException {
		return new InitialContext(true) {
			public Object lookup(String name) throws NamingException {
				if (!HOME.equals(name)) {
					throw new NameNotFoundException(name);
				}
				return new AsigUniversalInterfaceHome() {
					public AsigUniversalInterface create() {
						return new AsigUniversalInterface() {
							public String call(String xmlDoc) {
								return ProtocolManager.call(xmlDoc);
							}
						};
					}
				};
			}
		};
	}
}

// Stand-in for the hosting server's naming service: lookup gives a new instance of the named class.
package standin;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * Its contexts answer lookup, getEnvironment and close; any other Context method throws
 * OperationNotSupportedException.
 */
public class NamingFactory implements InitialContextFactory
{
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException
    {
        return (Context) Proxy.newProxyInstance(NamingFactory.class.getClassLoader(),
                new Class[] {Context.class},
                (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("lookup")) {
                        return lookup(args[0].toString());
                    }
                    if (name.equals("getEnvironment")) {
                        return environment;
                    }
                    if (name.equals("close")) {
                        return null;
                    }
                    throw new OperationNotSupportedException(name);
                });
    }

    private static Object lookup(String name) throws NamingException
    {
        try {
            Class<?> type = Thread.currentThread().getContextClassLoader().loadClass(name);
            return type.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e) {
            // An unresolvable name gives a plain NamingException here, whereas a JNDI context
            // reports an unbound name with NameNotFoundException.
            NamingException ne = new NamingException("cannot make an instance of " + name);
            ne.setRootCause(e);
            throw ne;
        }
    }
}

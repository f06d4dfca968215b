package fr.ac6.mcu.externaltools.arm_none.win32;

import java.io.File;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts the plug-in in the Equinox framework, as the Eclipse platform does, and calls it as
 * another plug-in would.
 */
public class Host {

    /** The platform log, where the plug-in's warnings and errors go. */
    public static final File LOG = new File("target/platform.log").getAbsoluteFile();

    /** The running framework. */
    public final Framework framework;

    /** The plug-in's bundle, installed from target/classes. */
    public final Bundle plugin;

    /**
     * Starts the framework with the build's plug-ins and this plug-in, then the runtime.
     */
    public Host() throws Exception {
        File plugins = new File("target/plugins").getAbsoluteFile();
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
                "org.osgi.framework.storage", new File("target/osgi").getAbsolutePath(),
                "org.osgi.framework.storage.clean", "onFirstInit",
                "osgi.logfile", LOG.getPath(),
                "eclipse.consoleLog", "true",
                "plugins", plugins.getPath()));
        framework.init();
        BundleContext context = framework.getBundleContext();
        for (File jar : plugins.listFiles()) {
            if (!jar.getName().equals("org.eclipse.osgi.jar")) {
                context.installBundle(jar.toURI().toString());
            }
        }
        context.installBundle("reference:" + new File("stubs/org.apache.batik.css").toURI());
        plugin = context.installBundle("reference:" + new File("target/classes").toURI());
        framework.start();
        for (Bundle bundle : context.getBundles()) {
            if ("org.eclipse.core.runtime".equals(bundle.getSymbolicName())) {
                bundle.start();
            }
        }
    }

    /**
     * Calls a public static method of the plug-in's class, loaded through its bundle.
     *
     * @param method the method's name
     * @return what it returns
     */
    public Object call(String method) throws Exception {
        return plugin.loadClass(getClass().getPackageName() + ".MCUCompilerPlugin").getMethod(method).invoke(null);
    }

    /**
     * Starts the plug-in, prints what it answers and stops the framework.
     *
     * @param args unused
     */
    public static void main(String[] args) throws Exception {
        Host host = new Host();
        for (String method : new String[] {"getUniqueIdentifier", "getToolsLocation", "getCompilerLocation"}) {
            System.out.println(method + ": " + host.call(method));
        }
        host.framework.stop();
        host.framework.waitForStop(0);
    }
}

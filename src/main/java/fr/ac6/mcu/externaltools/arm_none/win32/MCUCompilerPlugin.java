package fr.ac6.mcu.externaltools.arm_none.win32;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class MCUCompilerPlugin extends AbstractUIPlugin {

    // Layout of the tools shipped inside the plug-in
    public static final String TOOLS_DIRECTORY = "tools";
    public static final String COMPILER_DIRECTORY_PREFIX = "gcc-arm-none-eabi-";
    public static final String BIN_DIRECTORY = "bin";

	// the plug-in unique identifier
	public static final String PLUGIN_ID = "fr.ac6.mcu.externaltools.arm-none.win32";

	// the shared instance
	private static MCUCompilerPlugin plugin;
	
	/**
	 * The constructor
	 */
	public MCUCompilerPlugin() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after the superclass has started, so getDefault never exposes a half-started
		// plug-in.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before the superclass stops, so getDefault returns null during teardown.
		plugin = null;
		super.stop(context);
	}
	
	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static MCUCompilerPlugin getDefault() {
		return plugin;
	}
	
	public static String getUniqueIdentifier() {
		// Before start or after stop there is no shared instance, so the declared identifier
		// stands in for the bundle's symbolic name.
		if(getDefault() == null){
			return PLUGIN_ID;
		}
		return getDefault().getBundle().getSymbolicName();
	}
	
    /**
     * Get the location of the tools directory.
     * The location is inside the plug-in bundle.
     * 
     * @return The absolute path of the tools directory
     * @throws URISyntaxException 
     * @throws IOException 
     */
    public static String getToolsLocation() throws URISyntaxException, IOException {
        // Get the bundle that contains the tools.
        Bundle bundle = Platform.getBundle(getUniqueIdentifier());
        // Get the tools directory within the bundle.
        URL fileURL = bundle.getEntry(TOOLS_DIRECTORY);
        // Get the absolute path to the tools directory.
        return new File(fixFileURL(FileLocator.resolve(fileURL))).getAbsolutePath();
    }
    
    /**
     * Get the location of the tool-chain compiler installation.
     * The location is a sub-directory of the tools directory.
     * 
     * @return The absolute path of the compiler installation (the bin directory)
     * @throws URISyntaxException 
     * @throws IOException 
     */
    public static String getCompilerLocation() throws URISyntaxException, IOException {
        File[] toolsInstallation = new File(getToolsLocation()).listFiles(new FileFilter() {
            @Override
            public boolean accept(File path) {
                if (path.isDirectory() && (path.getName().startsWith(COMPILER_DIRECTORY_PREFIX))) {
                    return true;
                }
                return false;
            }
        });

        // listFiles returns null when the tools location is not a readable directory, so that case
        // also ends in the error branch.
        if (toolsInstallation != null && toolsInstallation.length > 0) {
            // listFiles gives no defined order, so which installation counts as the first can
            // differ between systems.
            if (toolsInstallation.length > 1) {
                //Multiple choices are not handled, the first one is used
                getDefault().getLog().log(new Status(IStatus.WARNING, PLUGIN_ID,
                				String.format("The directory '%s' contains multiple compiler installation, picking the first one '%s'",
                				        getToolsLocation(), toolsInstallation[0].getName())));
            }
            //The bin directory contains the applications
            return new File(toolsInstallation[0], BIN_DIRECTORY).getAbsolutePath();
        } else {
            getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID,
                    String.format("The directory '%s' does not contain any compiler installation (folders %s*)",
                            getToolsLocation(), COMPILER_DIRECTORY_PREFIX)));
            // Callers must handle null when no installation is present.
            return null;
        }
    }
    
    public static URI fixFileURL(URL url) {
        if("file".equals(url.getProtocol())) {
            // Building the URI from a File encodes the path, so a location containing spaces still
            // yields a valid URI.
            return new File(url.getFile()).toURI();
        } else {
            // Any other protocol, such as an entry still packed inside a jar, is rejected; the
            // tools must exist as plain files on disk.
            throw new IllegalArgumentException();
        }
    }
}

/*
 * Renders Velocity templates from the classpath through one shared engine, which is configured and
 * initialized once when the class loads and reads template files as UTF-8.
 */
package jes.utils;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Merges Velocity templates found on the classpath.
 */
public class TextTemplateUtil {

	private static final VelocityEngine engine = new VelocityEngine();
	static {
		engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
		engine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
		engine.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
		// The properties are set before init, which reads them.
		engine.init();
	}

	/** A leading "/" of the path is ignored: both forms name the same classpath resource. */
	public static String mergingByClassPath(String path, Map<String, ?> params) {
		Template template = engine.getTemplate(path.startsWith("/") ? path.substring(1) : path, "UTF-8");
		StringWriter writer = new StringWriter();
		// Params are copied into a new HashMap that the context stores into, so #set in a template
		// leaves the caller's map unchanged; null params throw.
		template.merge(new VelocityContext(new java.util.HashMap<String, Object>(params)), writer);
		return writer.toString();
	}
}

/*
 * Writes a Graph to the internal log when the logGraphs setting, false by default, is on in the
 * application configuration bundle. Spring injects both the configuration bundle and the
 * serializer, so the class only works as a managed component. log checks the setting through
 * isEnabled on every call instead of caching it in a field.
 */
package com.soltevo.snapfile.graph;

import com.soltevo.common.logging.NALogger;
import com.soltevo.common.util.ConfigBundle;
import com.soltevo.common.util.ConfigProperty;
import com.soltevo.snapfile.serialization.ObjectSerializer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * A {@code GraphLogger} logs {@link com.soltevo.snapfile.graph.Graph}s
 */
@Component
public class GraphLogger
{
	private static final NALogger logger = NALogger.getLogger(GraphLogger.class);

	///////////////////////////////////////////////////////////////////////////
	//  Static Data                                                          //
	///////////////////////////////////////////////////////////////////////////

	public static final ConfigProperty<Boolean> LOG_GRAPHS =
			ConfigProperty.booleanProperty("logGraphs", false);

	///////////////////////////////////////////////////////////////////////////
	//  Instance Data                                                        //
	///////////////////////////////////////////////////////////////////////////

	@Autowired
	@Qualifier("applicationConfigBundle")
	private ConfigBundle configBundle;

	@Autowired
	private ObjectSerializer objectSerializer;

	///////////////////////////////////////////////////////////////////////////
	//  Instance Methods                                                     //
	///////////////////////////////////////////////////////////////////////////

	public boolean isEnabled()
	{
		return LOG_GRAPHS.lookup(configBundle);
	}

	public void log(Graph<?> graph)
	{
		if (isEnabled())
		{
			// The serializer runs only inside the enabled check, so a disabled logger does no
			// serialization work; the message is the graph's content, a newline, then the
			// serialized graph.
			String serialization = objectSerializer.write(graph);
			logger.internal(graph.getContent() + "\n" + serialization);
		}
	}

}

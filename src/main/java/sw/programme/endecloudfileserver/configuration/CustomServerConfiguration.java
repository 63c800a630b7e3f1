/*
 * Adjusts the embedded web server's port before it starts. Spring Boot calls customize with the
 * server factory, and the server.port property read from the Environment decides whether the
 * default port from GeneralDefine replaces the configured one.
 */
package sw.programme.endecloudfileserver.configuration;

import static sw.programme.endecloudfileserver.GeneralDefine.DEFAULT_SERVER_PORT;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.server.ConfigurableWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class CustomServerConfiguration implements WebServerFactoryCustomizer<ConfigurableWebServerFactory> {

    private final Logger logger = LoggerFactory.getLogger(CustomServerConfiguration.class);

    @Autowired
    private Environment environment;

    @Override
    public void customize(ConfigurableWebServerFactory factory) {
        try {
            String serverPort = getServerPort();
            // When there is no server.port property at all, the default port is used.
            if (serverPort == null) {
                factory.setPort(DEFAULT_SERVER_PORT);
            }
            else {
                // Left at 0 when parsing fails, so "abc" and "0" both fall back to the default; a
                // parsed nonzero value leaves the factory's configured port untouched.
                int port = 0;
                try {
                    port = Integer.parseInt(serverPort);
                }
                catch (Exception ignored) {}
                if (port == 0) {
                    factory.setPort(DEFAULT_SERVER_PORT);
                }
            }
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    public String getServerPort() {
        return environment.getProperty("server.port");
    }

}

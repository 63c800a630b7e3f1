/*
 * Web MVC setup: enables scheduled tasks, puts FileServiceInterceptor in front of the file routes,
 * and publishes one LocalAppData bean that controllers such as FileController receive by
 * injection.
 */
package sw.programme.endecloudfileserver.configuration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import sw.programme.endecloudfileserver.interceptor.FileServiceInterceptor;
import sw.programme.endecloudfileserver.model.LocalAppData;

@Configuration
@EnableScheduling
public class ApplicationConfiguration implements WebMvcConfigurer {

    @Autowired
    private FileServiceInterceptor fileServiceInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // The status endpoint is excluded so it can be polled without passing the interceptor. The
        // patterns match /file/... and the downloads under /v2/file/....
        registry.addInterceptor(fileServiceInterceptor)
                .addPathPatterns("/file/**", "/v2/file/**")
                .excludePathPatterns("/file/service/status");
    }

    /**
     * A singleton bean, so every injection point shares this instance; it is separate from the
     * LocalAppData that main builds before the context exists.
     */
    @Bean("localAppData")
    public LocalAppData localAppData() {
        return new LocalAppData();
    }

}

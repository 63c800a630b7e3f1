/*
 * Counts requests in progress: each request that reaches a handler raises the shared FileService
 * counter before handling, and lowers it once the request completes. preHandle always returns
 * true, so no request is blocked, and Spring then runs afterCompletion for each one, which keeps
 * the counter balanced even when the handler throws.
 */
package sw.programme.endecloudfileserver.interceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

import sw.programme.endecloudfileserver.service.FileService;

@Component
public class FileServiceInterceptor implements HandlerInterceptor {
    @Autowired
    private FileService fileService;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        fileService.increaseRequestCount();
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        fileService.decreaseRequestCount();
    }
}

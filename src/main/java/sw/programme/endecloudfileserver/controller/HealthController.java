/*
 * Liveness check: /health/status answers 200 with a body holding only the status code and name,
 * and it lies outside the /file paths guarded by FileServiceInterceptor.
 */
package sw.programme.endecloudfileserver.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import sw.programme.endecloudfileserver.model.ResponseResult;

@RestController
public class HealthController extends BaseRestController {

    // Logger
    private final Logger logger = LoggerFactory.getLogger(HealthController.class);

    @GetMapping(value = "/health/status")
    public ResponseEntity<ResponseResult> healthStatus() {
        try {
            return getResponse(HttpStatus.OK);
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Reached only if building the response itself throws.
            return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

}

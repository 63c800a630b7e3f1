/*
 * Checks wl on FileService without Spring. The interceptor's preHandle and afterCompletion raise
 * and lower the request count, and the level is that count as a percentage of threadsMaxValue,
 * rounded up. downloadFileV2 returns 503 only when the level is above MAX_ALLOWED_WATER_LEVEL.
 */
package sw.programme.endecloudfileserver.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import sw.programme.endecloudfileserver.controller.FileController;
import sw.programme.endecloudfileserver.interceptor.FileServiceInterceptor;

class WaterLevelTest {

    /**
     * Sets threadsMaxValue as a string through reflection, so this name must match the field.
     */
    private static FileService fileService(String threadsMax) {
        FileService fileService = new FileService();
        ReflectionTestUtils.setField(fileService, "threadsMaxValue", threadsMax);
        return fileService;
    }

    @Test
    void requestsInFlightRaiseTheWaterLevelRoundedUp() {
        FileService fileService = fileService("200");
        FileServiceInterceptor interceptor = new FileServiceInterceptor();
        ReflectionTestUtils.setField(interceptor, "fileService", fileService);

        // With 13 requests in flight and 200 threads, 13 * 100 / 200 is 6.5, which rounds up to 7;
        // 13 completions bring it back to 0.
        for (int i = 0; i < 13; i++) {
            interceptor.preHandle(null, null, null);
        }
        assertEquals(7, fileService.getWaterLevel());
        for (int i = 0; i < 13; i++) {
            interceptor.afterCompletion(null, null, null, null);
        }
        assertEquals(0, fileService.getWaterLevel());
    }

    @Test
    void downloadIsRefusedOnlyOverTheMaximumWaterLevel() {
        FileService fileService = fileService("100");
        FileController fileController = new FileController();
        ReflectionTestUtils.setField(fileController, "fileService", fileService);

        // With 100 threads each request adds exactly one level, so reaching the maximum is still
        // allowed and one more request gives 503.
        for (int i = 0; i < FileService.MAX_ALLOWED_WATER_LEVEL; i++) {
            fileService.increaseRequestCount();
        }
        assertNotEquals(503, fileController.downloadFileV2("2", "1", "1", "a.png").getStatusCodeValue());
        fileService.increaseRequestCount();
        assertEquals(503, fileController.downloadFileV2("2", "1", "1", "a.png").getStatusCodeValue());
    }
}

/*
 * Serves the file service status and versioned file downloads. The status route reports the water
 * level from FileService. The download route checks its path numbers and file name, and refuses
 * work while the water level is above FileService.MAX_ALLOWED_WATER_LEVEL. It then looks in the
 * upload folder under the local app data path for the file, first under the SHA-256 hex of its
 * name and then under its raw name. A file that is found is streamed as an octet-stream attachment
 * with a generated name.
 */
package sw.programme.endecloudfileserver.controller;

import static sw.programme.endecloudfileserver.GeneralDefine.UPLOAD_DIR;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

import sw.programme.endecloudfileserver.model.FileServiceStatus;
import sw.programme.endecloudfileserver.model.LocalAppData;
import sw.programme.endecloudfileserver.model.ResponseResult;
import sw.programme.endecloudfileserver.service.FileService;
import sw.programme.endecloudfileserver.type.FileType;

@RestController
public class FileController extends BaseRestController {

    // Logger
    private final Logger logger = LoggerFactory.getLogger(FileController.class);

    @Autowired
    private LocalAppData localAppData;

    @Autowired
    private FileService fileService;

    /**
     * Excluded from FileServiceInterceptor in ApplicationConfiguration; the water level is
     * returned wrapped in FileServiceStatus as the data of a 200 response.
     */
    @GetMapping(value = "/file/service/status")
    public @ResponseBody ResponseEntity<ResponseResult> serviceStatus() {
        try {
            int waterLevel = fileService.getWaterLevel();

            FileServiceStatus status = new FileServiceStatus(waterLevel);

            return getResponse(HttpStatus.OK, status);
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * The regex limits each path part to digits, but a digit string too large for an int still
     * makes parseInt throw, which ends in the 500 from the catch below.
     */
    @GetMapping(value = "/v2/file/{fileTypeIdStr:[0-9]+}/{fileIdStr:[0-9]+}/{fileRevisionIdStr:[0-9]+}")
    public @ResponseBody ResponseEntity<Resource> downloadFileV2(@PathVariable String fileTypeIdStr,
                                                                 @PathVariable String fileIdStr,
                                                                 @PathVariable String fileRevisionIdStr,
                                                                 @RequestParam(name = "n") String fileName) {
        try {
            if ((fileTypeIdStr == null)
                    || (fileTypeIdStr.isEmpty()) // fileType
                    || (fileIdStr == null)
                    || (fileIdStr.isEmpty()) // fileId
                    || (fileRevisionIdStr == null)
                    || (fileRevisionIdStr.isEmpty()) // fileRevisionId
                    || (fileName == null)
                    || (fileName.isEmpty())) { // fileName
                return ResponseEntity.badRequest().body(null);
            }

            // The split must yield at least two parts: "report" and "report." each give one part
            // and get 400, while "a.b.pdf" passes and keeps "pdf" as the extension used later.
            String[] fileNameInfo = fileName.split("\\.");
            if (fileNameInfo.length <= 1) {
                return ResponseEntity.badRequest().body(null);
            }

            int fileTypeId = Integer.parseInt(fileTypeIdStr);
            int fileId = Integer.parseInt(fileIdStr);
            int fileRevisionId = Integer.parseInt(fileRevisionIdStr);

            // A type code that FileType.valueOf reports as UNKNOWN, or a zero id or revision, is a
            // bad request.
            FileType fileType = FileType.valueOf(fileTypeId);
            if ((fileType == FileType.UNKNOWN)
                    || (fileId == 0)
                    || (fileRevisionId == 0)) {
                return ResponseEntity.badRequest().body(null);
            }

            // Check waterLevel
            if (fileService.getWaterLevel() > FileService.MAX_ALLOWED_WATER_LEVEL) {
                return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                        .body(null);
            }

            // Get LocalAppData Path
            if (localAppData.getPath() == null) {
                throw new Exception("Unable to get local app data path");
            }

            // Files are stored per type, id and revision; type 3, id 42 and revision 1 give <local
            // app data>/upload/3/42/1.
            Path targetPath = Paths.get(localAppData.getPath().toString()
                    + "/"
                    + UPLOAD_DIR
                    + "/"
                    + fileTypeId
                    + "/"
                    + fileId
                    + "/"
                    + fileRevisionId);

            // Hashed File Name first
            Path filePath = targetPath.resolve(DigestUtils.sha256Hex(fileName));
            // The hashed name is a 64-character hex string, so it cannot leave the target folder
            // and needs no path check, unlike the raw name below.
            Resource resource = new UrlResource(filePath.toUri());
            if (resource.exists() == false) {
                // Raw File Name then
                filePath = targetPath.resolve(fileName);
                // Reject names that lead outside the target directory
                if (filePath.normalize().startsWith(targetPath.normalize()) == false) {
                    return ResponseEntity.badRequest().body(null);
                }
                resource = new UrlResource(filePath.toUri());
                if (resource.exists() == false) {
                    return ResponseEntity.status(HttpStatus.NOT_FOUND)
                            .body(null);
                }
            }

            // The client's name is not sent back; only its last extension is kept, giving a name
            // like <type name>-file-<current millis>.pdf.
            String attachmentFileName = getAttachmentFileName(fileType,
                    fileNameInfo[fileNameInfo.length - 1]);

            HttpHeaders headers = new HttpHeaders();
            headers.add(HttpHeaders.CONTENT_TYPE, "application/octet-stream;charset=utf-8");
            headers.add(HttpHeaders.CONTENT_DISPOSITION,
                    "attachment; filename=\"" + attachmentFileName + "\"");
            return ResponseEntity.ok()
                    .headers(headers)
                    .body(resource);
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            return ResponseEntity.internalServerError().body(null);
        }
    }

    /**
     * Logs any exception that escapes this controller's handlers and turns it into an empty 500.
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<?> handleException(Exception e) {
        logger.error(e.getMessage(), e);

        e.printStackTrace();

        return ResponseEntity.internalServerError().build();
    }

    /**
     * Uses the enum constant's name, not its numeric code, as the prefix.
     */
    private String getAttachmentFileName(FileType fileType, String fileExtension) {
        return fileType.name()
                + "-file-"
                + System.currentTimeMillis()
                + "."
                + fileExtension;
    }

}

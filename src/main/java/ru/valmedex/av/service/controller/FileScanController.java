/*
 * Exposes one multipart POST endpoint that hands an uploaded file to the scan service and returns
 * the scanner's exit code as the response body. Empty uploads get 400 with no body, and any
 * exception thrown while scanning is logged and turned into 500 with no body.
 */
package ru.valmedex.av.service.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.valmedex.av.service.service.FileScanService;

@RestController
@RequestMapping("/av-wrapper")
public class FileScanController {

	private static final Logger LOGGER
			= LoggerFactory.getLogger(FileScanController.class);

	private final FileScanService fileScanService;

	public FileScanController(FileScanService fileScanService) {
		this.fileScanService = fileScanService;
	}

	@PostMapping("/scan-file")
	public ResponseEntity<?> scanFile(@RequestPart(value = "file") MultipartFile file) {
		if (file.isEmpty()) {
			LOGGER.warn("The uploaded file is empty or missing.");
			return ResponseEntity.badRequest().build();
		}

		try {
			int result = fileScanService.scanFile(file);
			LOGGER.info("Scan result for file {}: exitCode - {}", file.getOriginalFilename(),
					result);
			// The body is the bare integer, for example 73 when the service marked the file as
			// password protected.
			return ResponseEntity.ok(result);
		}
		catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
		}
	}
}

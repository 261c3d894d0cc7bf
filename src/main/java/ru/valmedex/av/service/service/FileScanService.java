/*
 * Scans an upload by writing it to a temporary file, running kesl-control --scan-file on it and
 * turning the process result into an exit code. scanFile calls saveFile and then runKeslScan, and
 * its finally block removes the temporary file on success or failure. runKeslScan accepts only
 * exit codes 0 and 72, then parses the captured output with the configured labels, and a positive
 * count replaces the code with 73.
 */
package ru.valmedex.av.service.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;
import org.zeroturnaround.exec.stream.slf4j.Slf4jStream;

import ru.valmedex.av.service.exception.AvException;
import ru.valmedex.av.service.property.PasswordProtectedResultNamesProperty;

@Service
public class FileScanService {

	private static final String KESL_CONTROL = "kesl-control";
	private static final String KESL_SCAN = "--scan-file";
	private static final int CLEAN_CODE = 0;
	private static final int INFECTED_CODE = 72;
	/**
	 * Returned in place of 0 or 72 by this service; a process exit of 73 itself is rejected as an
	 * error.
	 */
	private static final int PASS_PROTECTED_CODE = 73;

	private static final Logger LOGGER = LoggerFactory.getLogger(FileScanService.class);

	private final String uploadDirectory;
	private final PasswordProtectedResultNamesProperty passwordProtectedResultNamesProperty;

	@Autowired
	public FileScanService(@Value("${file.upload.directory:/tmp/uploaded_files}") String uploadDirectory,
			PasswordProtectedResultNamesProperty passwordProtectedResultNamesProperty) {
		this.uploadDirectory = uploadDirectory;
    this.passwordProtectedResultNamesProperty = passwordProtectedResultNamesProperty;
	}

	public int scanFile(MultipartFile file) {
		File tempFile = null;

		// AvException from runKeslScan is unchecked, so it skips this catch and reaches the caller
		// unwrapped, while the finally block still deletes the file.
		try {
			tempFile = saveFile(file);
			return runKeslScan(tempFile, file.getOriginalFilename());
		}
		catch (IOException | InterruptedException | TimeoutException e) {
			throw new AvException("Error scanning file: " + file.getOriginalFilename(), e);
		}
		finally {
			try {
				if (tempFile != null && tempFile.exists()) {
					Files.delete(tempFile.toPath());
				}
			}
			catch (IOException e) {
				LOGGER.warn("Error deleting file: " + tempFile.getAbsolutePath(), e);
			}
		}
	}

	private File saveFile(MultipartFile file) throws IOException {
		Path uploadPath = Paths.get(uploadDirectory);
		Files.createDirectories(uploadPath);

		// createTempFile makes a new uniquely named file on each call, so concurrent uploads get
		// separate paths, and the original name is never used on disk.
		Path tempFilePath = Files.createTempFile(uploadPath, "kesl-upload-", ".tmp");
		File tempFile = tempFilePath.toFile();
		file.transferTo(tempFile);

		return tempFile;
	}

	private int runKeslScan(File file, String originalFileName)
			throws IOException, InterruptedException, TimeoutException {
		// Output is both logged at debug level and captured, so it can be parsed after the process
		// exits.
		ProcessResult processResult =
				new ProcessExecutor().command(KESL_CONTROL, KESL_SCAN, file.getAbsolutePath())
						.redirectOutput(Slf4jStream.of(getClass()).asDebug())
						.readOutput(true)
						.execute();
		String processOutput = processResult.outputUTF8();
		int exitCode = processResult.getExitValue();

		// Any other code, for example 1, fails before the output is examined.
		if (exitCode != CLEAN_CODE && exitCode != INFECTED_CODE) {
			throw new AvException("KESL error scanning file: " + originalFileName + ", exit code: " + exitCode);
		}

		if (isPasswordProtectedFile(processOutput)) {
			LOGGER.warn("File: {} is identified as password protected. " + "Please review the file.",
					originalFileName);
			exitCode = PASS_PROTECTED_CODE;
		}

		return exitCode;
	}

	private boolean isPasswordProtectedFile(String result) {
		boolean isResultNotContains = passwordProtectedResultNamesProperty.getNames().stream()
				.filter(result::contains)
				.toList()
				.isEmpty();
		// If no configured label appears anywhere in the output, the scan fails even for codes 0
		// or 72.
		if (isResultNotContains) {
			throw new AvException(String.format("File scan result doesn't contains any of values: \"%s\". " +
					"Please check property \"password.protected.result.names\" is correct",
					passwordProtectedResultNamesProperty.getNames()));
		}

		// Looks for a "<name>: <count>" line and treats a positive count as password protected
    for (String line : result.split("\n")) {
      String[] lineParts = line.split(":");
			if (lineParts.length > 1) {
				boolean isLinePartStartWith = !passwordProtectedResultNamesProperty.getNames().stream()
						.filter(lineParts[0]::startsWith)
						.toList()
						.isEmpty();
				if (isLinePartStartWith) {
					// For example, "Password-protected objects: 2" splits into the label and " 2",
					// which trims to 2 and gives true. A count of 0 keeps the scanner's code, and
					// a non-numeric count throws NumberFormatException.
					return Integer.parseInt(lineParts[1].trim()) > 0;
				}
			}
    }
		// Reached when a label appears in the output but no line begins with it before a colon, so
		// the file is then reported as password protected.
		return true;
	}
}

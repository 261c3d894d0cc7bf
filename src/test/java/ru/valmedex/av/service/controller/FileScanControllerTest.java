/*
 * Drives the scan endpoint end to end through MockMvc and checks the plain-text code it returns
 * for clean, test-signature, encrypted-zip and empty uploads. Every request goes through the
 * static scan helper, which also asserts that the upload directory is empty afterwards, so each
 * case checks that nothing is left behind. The temporary directory is created before the Spring
 * context and passed in as file.upload.directory.
 */
package ru.valmedex.av.service.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Uploads files through the running application to the scanner stand-in in stubs/, which the build
 * puts first on PATH.
 */
@SpringBootTest
@AutoConfigureMockMvc
class FileScanControllerTest {

	/**
	 * The standard EICAR antivirus test string, sent as ASCII bytes.
	 */
	private static final String EICAR =
			"X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

	/**
	 * Static so JUnit creates it before the Spring context is built and the property source can
	 * read it.
	 */
	@TempDir
	static Path uploadDirectory;

	@Autowired
	private MockMvc mockMvc;

	@DynamicPropertySource
	static void uploadDirectory(DynamicPropertyRegistry registry) {
		// A supplier, so the path is read when the context resolves the property.
		registry.add("file.upload.directory", uploadDirectory::toString);
	}

	/**
	 * Takes MockMvc as a parameter so the nested class can pass its own instance, which belongs to
	 * its differently configured context.
	 */
	private static ResultActions scan(MockMvc mockMvc, byte[] content) throws Exception {
		ResultActions result = mockMvc.perform(multipart("/av-wrapper/scan-file")
				.file(new MockMultipartFile("file", "upload", null, content)));
		// Runs after the request completes, so a file left behind by any outcome, including
		// errors, fails the test.
		assertThat(uploadDirectory.toFile().list()).isEmpty();
		return result;
	}

	@Test
	void cleanFileAnswersZero() throws Exception {
		scan(mockMvc, "plain text\n".getBytes(StandardCharsets.UTF_8)).andExpect(status().isOk())
				.andExpect(content().string("0"));
	}

	@Test
	void testSignatureAnswersInfected() throws Exception {
		scan(mockMvc, EICAR.getBytes(StandardCharsets.US_ASCII)).andExpect(status().isOk())
				.andExpect(content().string("72"));
	}

	@Test
	void encryptedZipAnswersPasswordProtected() throws Exception {
		scan(mockMvc, new ClassPathResource("encrypted.zip").getContentAsByteArray())
				.andExpect(status().isOk())
				.andExpect(content().string("73"));
	}

	@Test
	void emptyUploadIsRejected() throws Exception {
		scan(mockMvc, new byte[0]).andExpect(status().isBadRequest());
	}

	@Nested
	@TestPropertySource(properties = "password.protected.result.names=Label missing from output")
	class UnknownLabel {

		@Autowired
		private MockMvc mockMvc;

		@Test
		void scanFails() throws Exception {
			scan(mockMvc, "plain text\n".getBytes(StandardCharsets.UTF_8))
					.andExpect(status().isInternalServerError());
		}
	}
}

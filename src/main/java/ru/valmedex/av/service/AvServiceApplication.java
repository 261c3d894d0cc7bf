/*
 * Starts the Spring Boot service that accepts uploaded files over HTTP and scans them, and
 * registers the password-protected label list as bound configuration properties.
 */
package ru.valmedex.av.service;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

import ru.valmedex.av.service.property.PasswordProtectedResultNamesProperty;

@SpringBootApplication
@EnableConfigurationProperties(PasswordProtectedResultNamesProperty.class)
public class AvServiceApplication {

	public static void main(String[] args) {
		SpringApplication.run(AvServiceApplication.class, args);
	}

}

/*
 * Holds the labels searched for in scanner output to find the password-protected count, bound from
 * password.protected.result.names.
 */
package ru.valmedex.av.service.property;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "password.protected.result")
public class PasswordProtectedResultNamesProperty {

	/**
	 * These two labels apply unless configuration supplies a list, which then replaces them.
	 */
	private List<String> names = List.of("Объекты, защищенные паролем", "Password-protected objects");

	public List<String> getNames() {
		return names;
	}

	public void setNames(List<String> names) {
		this.names = names;
	}
}

package de.galvimex.starface.persistence.connector.addressbook.ldap.misc;

import de.galvimex.starface.helpers.ldap.integrations.LDAPIntegration;
import de.galvimex.starface.helpers.ldap.integrations.LDAPIntegrationContext;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class IntegrationRegistry {

	private final Map<Class<? extends LDAPIntegration>, LDAPIntegration> ldapIntegrations = new ConcurrentHashMap<>();

	/**
	 * Create an instance of an integration and run its {@link LDAPIntegration#detectAndLoad(LDAPIntegrationContext)} method.
	 * <p>
	 * If {@link LDAPIntegration#isAvailable()} returns true, the integration will be added to the integrations map.
	 * Otherwise it is disabled.
	 */
	public <T extends LDAPIntegration> void registerIntegration(Class<T> tClass, LDAPIntegrationContext context) {
		T t;
		try {
			// Every integration needs an accessible no-argument constructor. Any failure becomes
			// an unchecked exception and aborts registration.
			t = tClass.getDeclaredConstructor().newInstance();
		} catch (NoSuchMethodException e) {
			log.error("Integration is missing no-args constructor");
			throw new RuntimeException(e);
		} catch (InvocationTargetException | InstantiationException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}

		Optional<Class<? extends LDAPIntegration>> parent = t.parentIntegration();
		// Registration order matters. A child registered before its parent is skipped, even if the
		// parent is registered later.
		if (parent.isPresent() && ldapIntegrations.get(parent.get()) == null) {
			log.info("Skipping integration '{}' ({}), because parent integration '{}' is not enabled", t.description(), tClass.getSimpleName(), parent.get().getSimpleName());
			return;
		}

		// Only integrations that report themselves available are stored, so lookups never see one
		// that failed detection.
		t.detectAndLoad(context);
		if (t.isAvailable()) {
			ldapIntegrations.put(tClass, t);
			log.info("Successfully registered LDAP integration '{}'", t.description());
		} else {
			log.info("LDAP integration '{}' is not enabled", t.description());
		}
	}


	/**
	 * Retrieves LDAP integration by type and executes the provided function if the integration is present and active.
	 * <p>
	 * This method safely retrieves an LDAP integration based on the specified class type. If the integration is found and
	 * active (as indicated by {@code isActive()} returning {@code true}), the provided function is applied to this integration,
	 * and the result of the function is returned.
	 *
	 * @param integrationClass target class type of the LDAP integration. This specifies which integration to retrieve.
	 * @param function A function that takes the retrieved integration as its argument and returns a result. This function is
	 * executed only if the integration is present and active.
	 * @param <T> type of LDAP integration. This ensures type safety at compile time.
	 * @param <R> type of the result produced by the function.
	 * @return An {@link Optional} containing the result of the function, if the LDAP integration is present and active;
	 * otherwise, an empty {@link Optional}.
	 */
	public <T extends LDAPIntegration, R> Optional<R> withIntegration(Class<T> integrationClass, Function<T, R> function) {
		// Class.cast passes null through, so an unregistered class gives an empty result.
		T integration = integrationClass.cast(ldapIntegrations.get(integrationClass));
		if (integration != null && integration.isActive()) {
			// Being registered is not enough, because isActive is checked on every call. A null
			// function result also gives an empty Optional.
			return Optional.ofNullable(function.apply(integration));
		}
		return Optional.empty();
	}

	/**
	 * Checks whether a given LDAP integration is active or not.
	 *
	 * @param integrationClass class object that represents the type of the LDAP integration to be checked.
	 * @param <T> type of {@link LDAPIntegration}. This generic parameter allows for type safety.
	 * @return {@code true} if the specified integration is active, {@code false} otherwise.
	 */
	public <T extends LDAPIntegration> boolean isIntegrationActive(Class<T> integrationClass) {
		// Absent and inactive integrations both report false.
		return withIntegration(integrationClass, LDAPIntegration::isActive).orElse(false);
	}

	/**
	 * Consumes an LDAP integration if it is present and active.
	 *
	 * @param integrationClass class object that represents the type of the LDAP integration to be checked and consumed.
	 * @param consumer actions to be performed with the integration, if it is present and active.
	 * @param <T> type of {@link LDAPIntegration}. This generic parameter allows for type safety.
	 */
	public <T extends LDAPIntegration> void withIntegration(Class<T> integrationClass, Consumer<T> consumer) {
		// The return value is discarded. The consumer only runs for a present, active integration.
		withIntegration(integrationClass, t -> {
			consumer.accept(t);
			return Optional.empty();
		});
	}
}

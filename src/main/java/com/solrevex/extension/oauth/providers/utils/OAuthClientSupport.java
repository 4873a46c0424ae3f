package com.solrevex.extension.oauth.providers.utils;

import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.connection.oauth.provider.OAuthProviderDiscovery;
import com.solrevex.connection.oauth.provider.OauthValueProvider;
import com.solrevex.connection.valueprovider.ValueProviderParameter;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandler;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.NonNull;

/**
 * Shared utility for working with OAuth client connections in the UI layer.
 *
 * <p>Provides helpers for provider type discovery, model updates when the
 * selected provider changes, and parameter placeholder management.
 */
public final class OAuthClientSupport {

	private OAuthClientSupport() {
		// utility class
	}

	/**
	 * Returns the list of available OAuth provider type identifiers.
	 *
	 * @return list of provider types
	 */
	public static List<String> getAvailableOauthProviderTypes() {
		return OAuthProviderDiscovery.availableProviderTypes();
	}

	/**
	 * Updates the given connection model when the selected provider type changes:
	 * <ul>
	 *   <li>Stores the new provider type in {@code basic.provider_type}</li>
	 *   <li>Adds parameter placeholders for any new parameters declared by the provider</li>
	 *   <li>Removes parameter placeholders that were provider-specific but are no longer needed</li>
	 * </ul>
	 *
	 * @param model       the connection model to update
	 * @param oldProvider the previously selected provider type (may be {@code null})
	 * @param newProvider the newly selected provider type (nothing happens if {@code null})
	 */
	public static void updateModelForProviderSelection(ConnectionModel model, String oldProvider, String newProvider) {
		// A null model or new provider leaves the model untouched, provider_type included.
		if (model == null || newProvider == null) {
			return;
		}

		// Update the model with new provider type
		model.addOrSetParameter("basic", "provider_type", newProvider, false, null, true);

		// Determine new provider parameter names
		Set<String> newNames = getParameterNames(ValueProviderHandlerRegistry.getInstance().isTypeKnown(newProvider), newProvider);
		// Determine old provider parameter names
		Set<String> oldNames = getParameterNames(oldProvider != null && ValueProviderHandlerRegistry.getInstance().isTypeKnown(oldProvider), oldProvider);

		// Remove any parameters from the model that are not in the new parameter set
		List<ConnectionParameterModel> params = getConnectionParameterModels(model);

		// Loops over a copy of the group's parameters, so removing from the model inside the loop
		// is allowed. Every "basic" parameter except provider_type that the new provider does not
		// declare is removed, whether or not the old provider declared it. An unknown new provider
		// therefore leaves only provider_type.
		for (ConnectionParameterModel pm : params) {
			String name = pm.getName();
			if ("provider_type".equals(name)) {
				continue;
			}
			if (!newNames.contains(name)) {
				model.removeParameter("basic", name);
			}
		}

		// Add placeholders for new provider parameters not present in the model
		if (ValueProviderHandlerRegistry.getInstance().isTypeKnown(newProvider)) {
			// Only parameters absent from the model are added, using the provider's default value
			// and encryption flag. Values already in the model are left as they are.
			ValueProviderHandler handler = ValueProviderHandlerRegistry.getInstance().getHandler(newProvider);
			if (handler != null && handler.getParameters() != null) {
				for (ValueProviderParameter vp : handler.getParameters()) {
					if (model.getParameter("basic", vp.getName()) == null) {
						String defaultValue = vp.getValue();
						model.addOrSetParameter("basic", vp.getName(), defaultValue, vp.isEncrypted(), null, true);
					}
				}
			}
		}

		// Keep parameters that exist in both old and new provider; only re-add them when missing
		for (String keepName : newNames) {
			if (oldNames.contains(keepName) && !"provider_type".equals(keepName)
					&& model.getParameter("basic", keepName) == null) {
				model.addOrSetParameter("basic", keepName, null, false, null, true);
			}
		}
	}

	/**
	 * Gets all connection parameter models from the "basic" group.
	 *
	 * @param model the connection model
	 * @return list of parameter models (never {@code null})
	 */
	private static @NonNull List<ConnectionParameterModel> getConnectionParameterModels(ConnectionModel model) {
		// Returns a new list, so callers may change the model while iterating it. A model without
		// a "basic" group yields an empty list.
		return model.getParameterGroups().stream()
				.filter(g -> "basic".equals(g.getName()))
				.findFirst()
				.map(g -> new ArrayList<>(g.getParameters()))
				.orElse(new ArrayList<>());
	}

	/**
	 * Gets the set of parameter names for a given provider type.
	 *
	 * @param isTypeKnown whether the provider type is registered
	 * @param providerType the provider type identifier
	 * @return set of parameter names (never {@code null})
	 */
	private static @NonNull Set<String> getParameterNames(boolean isTypeKnown, String providerType) {
		// An unknown type, a missing handler or a handler without parameters all yield an empty
		// set.
		Set<String> newNames = new HashSet<>();
		if (isTypeKnown) {
			ValueProviderHandler newHandler = ValueProviderHandlerRegistry.getInstance().getHandler(providerType);
			if (newHandler != null && newHandler.getParameters() != null) {
				for (ValueProviderParameter vp : newHandler.getParameters()) {
					newNames.add(vp.getName());
				}
			}
		}
		return newNames;
	}

	/**
	 * Ensures placeholder parameters exist in the model for the given provider type.
	 * Adds parameters from the provider handler that are not already present in the model.
	 *
	 * @param model       the connection model to update
	 * @param providerType the provider type identifier
	 */
	public static void ensureProviderPlaceholdersInModel(ConnectionModel model, String providerType) {
		if (model == null || providerType == null) {
			return;
		}
		if (!ValueProviderHandlerRegistry.getInstance().isTypeKnown(providerType)) {
			return;
		}
		ValueProviderHandler handler = ValueProviderHandlerRegistry.getInstance().getHandler(providerType);
		if (handler == null || handler.getParameters() == null) {
			return;
		}
		// Applies the same placeholder rule as a provider switch but never removes anything.
		for (ValueProviderParameter vp : handler.getParameters()) {
			if (model.getParameter("basic", vp.getName()) == null) {
				String defaultValue = vp.getValue();
				model.addOrSetParameter("basic", vp.getName(), defaultValue, vp.isEncrypted(), null, true);
			}
		}
	}

	/**
	 * Returns the name of the OAuth provider that best matches the parameters in the model.
	 *
	 * @param model the connection model
	 * @return best matching provider type, or null if no match found
	 */
	public static String detectBestProviderForModel(ConnectionModel model) {
		if (model == null) {
			return null;
		}
		
		List<String> providers = getAvailableOauthProviderTypes();
		if (providers.isEmpty()) {
			return null;
		}
		
		Set<String> presentNames = model.getParameterGroups().stream()
				.filter(g -> "basic".equals(g.getName()))
				.findFirst()
				.map(g -> new HashSet<>(g.getParameters().stream().map(ConnectionParameterModel::getName).toList()))
				.orElseGet(HashSet::new);
		
		String best = null;
		int bestScore = 0;
		
		// The score is how many declared parameters are present in the "basic" group. For example,
		// a provider declaring four parameters of which three are present scores 3. On a tie, the
		// strict comparison keeps the earlier provider in list order.
		for (String providerType : providers) {
			// Every available provider is instantiated on each call. Providers that come back null
			// or declare no parameters are skipped.
			OauthValueProvider provider = OAuthProviderDiscovery.instantiateProvider(providerType);
			if (provider == null || provider.getParameterDefinition() == null 
					|| provider.getParameterDefinition().isEmpty()) {
				continue;
			}
			
			int score = 0;
			for (ValueProviderParameter vp : provider.getParameterDefinition()) {
				if (presentNames.contains(vp.getName())) {
					score++;
				}
			}
			if (score > bestScore) {
				bestScore = score;
				best = providerType;
			}
		}
		
		// A model that shares no parameter name with any provider yields null rather than the
		// first provider.
		return bestScore > 0 ? best : null;
	}
}

// Stand-in for the SolreVex Studio core: the renderers registered for each kind of result object.
package com.solrevex.gui.renderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RendererService {

	private static final Map<Class<?>, List<Renderer>> RENDERERS = new LinkedHashMap<>();

	private RendererService() {}

	public static synchronized void registerRenderer(Class<?> ioObjectClass, Renderer renderer) {
		RENDERERS.computeIfAbsent(ioObjectClass, c -> new ArrayList<>()).add(renderer);
	}

	/** The renderers for the object's class and its super types, most specific first. */
	public static synchronized List<Renderer> getRenderers(Class<?> ioObjectClass) {
		List<Renderer> result = new ArrayList<>();
		for (Class<?> c = ioObjectClass; c != null; c = c.getSuperclass()) {
			result.addAll(RENDERERS.getOrDefault(c, List.of()));
			for (Class<?> i : c.getInterfaces()) {
				result.addAll(RENDERERS.getOrDefault(i, List.of()));
			}
		}
		return result;
	}

	public static List<Renderer> getRenderers(Object renderable) {
		return getRenderers(renderable.getClass());
	}

	/** The name under which results of the class are shown: its first renderer's name, else the class name. */
	public static String getName(Class<?> ioObjectClass) {
		List<Renderer> renderers = getRenderers(ioObjectClass);
		return renderers.isEmpty() ? ioObjectClass.getSimpleName() : renderers.get(0).getName();
	}

	/** The icon of results of the class, or null (the stand-in's renderers have none). */
	public static javax.swing.Icon getIcon(Class<?> ioObjectClass) {
		return null;
	}

	/** The renderer of the given name for the object, or null. */
	public static Renderer createRenderer(Object renderable, String name) {
		for (Renderer renderer : getRenderers(renderable)) {
			if (renderer.getName().equals(name)) {
				return renderer;
			}
		}
		return null;
	}
}

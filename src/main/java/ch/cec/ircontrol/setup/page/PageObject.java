/*
 * Base for predefined pages that can stand in for a layout page. Each subclass builds its setup
 * form, reads and writes its settings as XML, and produces the page markup through getPageXml. A
 * static registry maps each subclass to a display name. getPageTypes turns it into a name-sorted
 * list of PageType entries, whose createPage builds a fresh instance by reflection.
 */
package ch.cec.ircontrol.setup.page;

import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.PageController;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.w3c.dom.Node;

public abstract class PageObject implements EditableItem {

	/**
	 * Registry of offered page classes and their display names, filled once in the static block
	 * below; getPageTypes offers only the classes put there.
	 */
	private static HashMap<Class<? extends PageObject>, String> pageTypes = new HashMap<Class<? extends PageObject>, String>();
	
	static {
		pageTypes.put(BluesoundPage.class, "Bluesound Control");
		pageTypes.put(LayoutTemplateSetup.class, "Layout Template");
	}
	
	@Override
	public abstract void bind(FormBuilder formBuilder);
	
	public abstract void loadFromXml(Node pageNode);

	public abstract String toXml(String tab);

	public static class PageType {
		private Class<? extends PageObject> pageClass;
		private String name;

		public PageType(Class<? extends PageObject> pageClass,String name) {
			this.pageClass = pageClass;
			this.name = name;
		}
		
		public PageObject createPage() {
			try {
				// newInstance needs an accessible no-argument constructor; any failure is logged
				// and null is returned, so callers must check the result.
				return pageClass.newInstance();
			} catch (Exception ex) {
				Log.logErrorWithCause("Error while instantiate predefined Page Object ", LogCategory.CORE, ex);
			}
			
			return null;
		}
		
		public String getName() {
			return this.name;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}

	

	public abstract String getPageXml(PageController pageController);

	public static PageType[] getPageTypes() {
		PageType[] types = new PageType[PageObject.pageTypes.size()];
		
		int i = 0;
		// HashMap iteration order is unspecified, so the array is sorted by display name
		// afterwards; with the two entries, Bluesound Control comes before Layout Template.
		for(Class<? extends PageObject> pageClass : PageObject.pageTypes.keySet()) {
			types[i++] = new PageType(pageClass, PageObject.pageTypes.get(pageClass));
		}
		
		Arrays.sort(types, new Comparator<PageType>() {
			@Override
			public int compare(PageType pt1, PageType pt2) {
				return pt1.getName().compareTo(pt2.getName());
			};
		});
		
		return types;
	}



}

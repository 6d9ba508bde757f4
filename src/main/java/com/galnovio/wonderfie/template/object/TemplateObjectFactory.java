/*
 * Maps a numeric template type (1, 4 or 5) to a class name and creates it reflectively. Any other
 * type, or a failed instantiation, is caught and yields null.
 */
package com.galnovio.wonderfie.template.object;

public class TemplateObjectFactory {

	public static TemplateObject create(int tempType){
		TemplateObject obj = null;
		try{
			String clsName = "";
			switch (tempType) {
			case 5:
				clsName = TemplateObject.FONT;
				break;
			case 4:
				clsName = TemplateObject.MAGAZINE;
				break;
			case 1:
				clsName = TemplateObject.SCENE;
				break;
			default:
				break;
			}
			Class<?> objCls = Class.forName(clsName);
			obj = (TemplateObject)objCls.newInstance();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
}

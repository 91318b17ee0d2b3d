/*
 * One item of the edited post, holding text in str and media in url.
 */
package com.calmevel.kouqiang.views.edit;

public class EditData {
	public String str = "";
	public String url = "";
	public int    width;
	public int    height;
	public int    type;

	public EditData(int t) {
		type = t;
	}
}

/*
 * Holds one parsed callback item: the name used to look up the method to run and the string
 * arguments handed to it, set and read through plain accessors.
 */
package shelper.testng.methodinvoke.bean;

import java.util.List;

/**
 * The JSON form of one callback item: {"name":"m","paramList":["a","b"]}.
 */
public class CallBackBean {
	private String name;
	private List<String> paramList;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getParamList() {
		return paramList;
	}

	public void setParamList(List<String> paramList) {
		this.paramList = paramList;
	}
}

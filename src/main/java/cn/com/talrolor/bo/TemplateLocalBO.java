/*
 * Holds one local template row as read by getLocalTemplateAllFieldsBySpid, with content kept as
 * unparsed JSON text.
 */
package cn.com.talrolor.bo;

/**
 * A local MMS template (a row of template_local).
 */
public class TemplateLocalBO {

	private String id;
	private Integer spid;
	private String name;
	//模板内容 JSON
	private String content;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * Filled from ResultSet.getInt, so a NULL spid column arrives as 0, not null.
	 */
	public Integer getSpid() {
		return spid;
	}
	public void setSpid(Integer spid) {
		this.spid = spid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
}

/*
 * Holds the fields of one article to add to an OTRS ticket; each setter stores its argument
 * without any check, null included, and returns the same instance so calls chain.
 */
package fr.seltatix.commons.usersupport;

/**
 * Fluent builder; every setter returns this. Defaults give an internal note from an agent with
 * empty subject and body.
 */
public class OtrsArticle {
	/**
	 * Reaches the server as the ArticleType parameter, as OtrsConnectionTest expects; the other
	 * fields go under their own capitalised names.
	 */
	private String type = "note-internal";
	private String senderType = "agent";
	private String subject = "";
	private String historyType = "AddNote";
	private String body = "";

	public String getType() {
		return type;
	}

	public OtrsArticle setType(String type) {
		this.type = type;
		return this;
	}

	public String getSenderType() {
		return senderType;
	}

	public OtrsArticle setSenderType(String senderType) {
		this.senderType = senderType;
		return this;
	}

	public String getSubject() {
		return subject;
	}

	public OtrsArticle setSubject(String subject) {
		this.subject = subject;
		return this;
	}

	public String getHistoryType() {
		return historyType;
	}

	public OtrsArticle setHistoryType(String historyType) {
		this.historyType = historyType;
		return this;
	}

	public String getBody() {
		return body;
	}

	public OtrsArticle setBody(String body) {
		this.body = body;
		return this;
	}
}

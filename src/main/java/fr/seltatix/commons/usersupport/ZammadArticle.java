/*
 * Collects the fields of one ticket article and serializes them as a UTF-8 JSON request entity.
 * Each setter returns the same object so calls can be chained, and buildEntity reads the current
 * values at the time it is called.
 */
package fr.seltatix.commons.usersupport;

import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class ZammadArticle {
	/**
	 * Kept as text but must hold a decimal integer because buildEntity parses it. "42" becomes the
	 * JSON number 42, while "abc" throws NumberFormatException.
	 */
	private String ticketId;
	private String type = "note";
	private String to = "";
	/**
	 * The only field that starts as null. JSONObject.put with a null value removes the key, so
	 * "cc" is left out of the JSON unless it is set.
	 */
	private String cc = null;
	private String subject = "";
	private String body = "";
	/**
	 * Defaults to true, so an article is internal unless setInternal(false) is called.
	 */
	private Boolean internal = true;

	public ZammadArticle(String ticketId) {
		this.ticketId = ticketId;
	}

	public String getTicketId() {
		return ticketId;
	}

	public String getType() {
		return type;
	}

	public ZammadArticle setType(String type) {
		this.type = type;
		return this;
	}

	public String getTo() {
		return to;
	}

	public ZammadArticle setTo(String to) {
		this.to = to;
		return this;
	}

	public String getCc() {
		return cc;
	}

	public ZammadArticle setCc(String cc) {
		this.cc = cc;
		return this;
	}

	public String getSubject() {
		return subject;
	}

	public ZammadArticle setSubject(String subject) {
		this.subject = subject;
		return this;
	}

	public String getBody() {
		return body;
	}

	public ZammadArticle setBody(String body) {
		this.body = body;
		return this;
	}

	public Boolean getInternal() {
		return internal;
	}

	public ZammadArticle setInternal(Boolean internal) {
		this.internal = internal;
		return this;
	}

	public HttpEntity buildEntity() {
		JSONObject entity = new JSONObject();
		entity.put("ticket_id", Integer.parseInt(getTicketId()));
		entity.put("body", getBody());
		entity.put("subject", getSubject());
		entity.put("type", getType());
		entity.put("internal", getInternal());
		entity.put("to", getTo());
		entity.put("cc", getCc());

		return new StringEntity(entity.toString(), Charset.forName("UTF-8"));
	}
}

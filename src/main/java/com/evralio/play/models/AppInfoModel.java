/*
 * Holds the panel's JSON reply as filled by Gson: account details, notes, branding, a URL list,
 * the fields of an encrypted envelope and generic error fields. Most getters replace a missing
 * value with a default, usually an empty string, so callers can read fields without null checks.
 * The envelope fields (alg, kid, ek, iv, ct, tag, enc) describe a reply that is still encrypted; a
 * decrypted reply fills the plain fields instead.
 */
package com.evralio.play.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AppInfoModel implements Serializable {

    /**
     * The alternate name lets Gson accept either the snake_case or the camelCase key.
     */
    @SerializedName(value = "expired_date", alternate = {"expiredDate"})
    private String expiredDate;

    /**
     * Reads 0 when the key is absent, since an int field cannot be null.
     */
    @SerializedName(value = "is_trial", alternate = {"isTrial"})
    private int isTrial;

    @SerializedName(value = "pin_code", alternate = {"pinCode"})
    private String pinCode;

    @SerializedName("branding")
    private BrandingModel branding;

    /**
     * Has no SerializedName, so Gson fills it only from a key spelled exactly panelDns.
     */
    private String panelDns;

    // Campos para avisos e notas
    @SerializedName(value = "note_title", alternate = {"noteTitle"}) private String noteTitle;
    @SerializedName(value = "note_content", alternate = {"noteContent"}) private String noteContent;
    @SerializedName(value = "user_status", alternate = {"userStatus"}) private String userStatus;
    @SerializedName(value = "user_message", alternate = {"userMessage"}) private String userMessage;

    @SerializedName("urls")
    private List<UrlModel> urls;

    // Envelope Híbrido (Criptografia)
    @SerializedName("ok") private Boolean ok;
    @SerializedName("alg") private String alg;
    @SerializedName("kid") private String kid;
    @SerializedName("ek") private String ek;
    @SerializedName("iv") private String iv;
    @SerializedName("ct") private String ct;
    @SerializedName("tag") private String tag;
    /**
     * Kept as Object because the value may arrive as a boolean, a number or a string;
     * isEncryptedEnvelope reduces it to a boolean.
     */
    @SerializedName("enc") private Object enc; // Boolean, Number ou String

    // Erros/Mensagens Genéricas
    @SerializedName("error") private Boolean error;
    @SerializedName("message") private String message;
    @SerializedName("detail") private String detail;

    // --- Getters e Setters ---

    public String getExpiredDate() { return expiredDate != null ? expiredDate : ""; }
    public void setExpiredDate(String expiredDate) { this.expiredDate = expiredDate; }

    public int getIsTrial() { return isTrial; }
    public void setIsTrial(int isTrial) { this.isTrial = isTrial; }

    /**
     * A missing pin falls back to "0000" rather than an empty string.
     */
    public String getPinCode() { return pinCode != null ? pinCode : "0000"; }
    public void setPinCode(String pinCode) { this.pinCode = pinCode; }

    public String getNoteTitle() { return noteTitle != null ? noteTitle : ""; }
    public void setNoteTitle(String noteTitle) { this.noteTitle = noteTitle; }

    public String getNoteContent() { return noteContent != null ? noteContent : ""; }
    public void setNoteContent(String noteContent) { this.noteContent = noteContent; }

    /**
     * When no list was received, each call returns a new empty list, so items added to it are not
     * stored in this model.
     */
    public List<UrlModel> getUrls() { return urls != null ? urls : new ArrayList<>(); }
    public void setUrls(List<UrlModel> urls) { this.urls = urls; }

    /**
     * A missing branding yields a new BrandingModel whose URLs read as empty strings; as with
     * getUrls, that object is not kept.
     */
    public BrandingModel getBranding() { return branding != null ? branding : new BrandingModel(); }
    public void setBranding(BrandingModel branding) { this.branding = branding; }

    public String getPanelDns() { return panelDns != null ? panelDns : ""; }
    public void setPanelDns(String panelDns) { this.panelDns = panelDns; }

    /**
     * Falls back to "Inactive" when the key is absent.
     */
    public String getUserStatus() { return userStatus != null ? userStatus : "Inactive"; }
    public void setUserStatus(String userStatus) { this.userStatus = userStatus; }

    public String getUserMessage() { return userMessage != null ? userMessage : ""; }
    public void setUserMessage(String userMessage) { this.userMessage = userMessage; }

    /**
     * Examples: enc true gives true; a numeric 1 (or 1.0) gives true through intValue; the string
     * "TRUE" gives true; false, 0 or "yes" give false.
     */
    public boolean isEncryptedEnvelope() {
        if (enc == null) return false;
        if (enc instanceof Boolean) return (Boolean) enc;
        if (enc instanceof Number) return ((Number) enc).intValue() == 1;
        String s = String.valueOf(enc);
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public boolean isOk() { return ok != null && ok; }
    public String getAlg() { return alg != null ? alg : ""; }
    public String getKid() { return kid != null ? kid : ""; }
    public String getEk() { return ek != null ? ek : ""; }
    public String getIv() { return iv != null ? iv : ""; }
    public String getCt() { return ct != null ? ct : ""; }
    public String getTag() { return tag != null ? tag : ""; }

    /**
     * True only when error was sent as true; an absent key counts as no error.
     */
    public boolean hasServerError() { return error != null && error; }
    public String getServerMessage() { return message != null ? message : ""; }
    public String getServerDetail() { return detail != null ? detail : ""; }
}

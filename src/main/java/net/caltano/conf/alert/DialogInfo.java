/*
 * Mutable bean that carries a dialog's title, message, positive and negative button labels, the
 * intent string fired by each button, and whether the dialog can be cancelled; the caller reads it
 * back to show the dialog.
 */
package net.caltano.conf.alert;

/**
 * 对话框描述，由调用方负责显示
 */
public class DialogInfo {

    private String title;
    private String message;
    private String posLabel;
    private String posIntent;
    private String negLabel;
    private String negIntent;
    /**
     * Defaults to true, so both constructors yield cancelable dialogs unless the setter changes
     * it.
     */
    private boolean cancelable = true;

    public DialogInfo() {
    }

    /**
     * Takes the intent before the label, the reverse of the getter pairs; the message and the
     * negative button stay null.
     */
    public DialogInfo(String title, String posIntent, String posLabel) {
        this.title = title;
        this.posIntent = posIntent;
        this.posLabel = posLabel;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPosLabel() {
        return posLabel;
    }

    public void setPosLabel(String posLabel) {
        this.posLabel = posLabel;
    }

    public String getPosIntent() {
        return posIntent;
    }

    public void setPosIntent(String posIntent) {
        this.posIntent = posIntent;
    }

    public String getNegLabel() {
        return negLabel;
    }

    public void setNegLabel(String negLabel) {
        this.negLabel = negLabel;
    }

    public String getNegIntent() {
        return negIntent;
    }

    public void setNegIntent(String negIntent) {
        this.negIntent = negIntent;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }
}

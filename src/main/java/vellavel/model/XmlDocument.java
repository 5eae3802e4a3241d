/*
 * Holds one editor document's text, backing file and unsaved-changes flag, and derives its tab
 * title from them. setContent marks the document modified, and only setModified clears the flag.
 * setFile renames the title without touching the flag.
 */
package vellavel.model;

import java.io.File;

public class XmlDocument {
    private String content;
    private File file;
    private boolean modified;
    private String title;
    /**
     * Shared by all instances, so each blank document gets the next number ("Untitled 1.xml",
     * "Untitled 2.xml"), and numbers only ever increase.
     */
    private static int untitledCount = 0;
    
    public XmlDocument() {
        this.content = "";
        this.modified = false;
        this.title = "Untitled " + (++untitledCount) + ".xml";
    }
    
    public XmlDocument(File file, String content) {
        this.file = file;
        this.content = content;
        this.modified = false;
        this.title = file.getName();
    }
    
    public String getContent() {
        return content;
    }
    
    /**
     * Marks the document modified on any call, even when the text is unchanged.
     */
    public void setContent(String content) {
        this.content = content;
        this.modified = true;
    }
    
    public File getFile() {
        return file;
    }
    
    public void setFile(File file) {
        this.file = file;
        this.title = file.getName();
    }
    
    public boolean isModified() {
        return modified;
    }
    
    public void setModified(boolean modified) {
        this.modified = modified;
    }
    
    public String getTitle() {
        return title;
    }
    
    /**
     * For example, "data.xml *" while unsaved.
     */
    public String getTabTitle() {
        return modified ? title + " *" : title;
    }
}

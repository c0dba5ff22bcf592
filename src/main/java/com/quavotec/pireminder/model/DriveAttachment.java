package com.quavotec.pireminder.model;

import java.io.Serializable;

/**
 * A file attached to a rule: fileId is the Drive file id, id the attachment's own id.
 */
public class DriveAttachment implements Serializable {

    private static final long serialVersionUID = 1L;
    private String fileId;
    private String id;
    private String name;

    public DriveAttachment() {
    }

    public DriveAttachment(String fileId, String id, String name) {
        this.fileId = fileId;
        this.id = id;
        this.name = name;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setName(String name) {
        this.name = name;
    }
}

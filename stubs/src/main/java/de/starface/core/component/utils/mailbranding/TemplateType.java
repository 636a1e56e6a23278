// Stand-in for the PBX core: the kind of mail template that a mail is sent with.
package de.starface.core.component.utils.mailbranding;

public enum TemplateType {
    USER
}

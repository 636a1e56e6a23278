package de.galvimex.starface.persistence.connector.cdr;

import de.galvimex.starface.util.DbEnum;

/**
 * Each constant carries an explicit dbId, so the stored number does not depend on declaration
 * order or ordinal(). Existing numbers must stay as they are.
 */
public enum CallResolution implements DbEnum {
    /**
     * Der Anrufer hat mit dem Angerufenen verbunden oder Anrufbeantworter wurde
     * besprochen.
     */
    ANSWERED(1),
    /**
     * Der Anruf wurde nicht behandelt, ist verloren gegangen (bei Parken LT Null
     * oder groesser/gleich Ring LT oder bei Park/Weiterleitung LT Null oder bei
     * Weiterleitung/Gespraech LT Null, wobei Parken, Ringen und Weiterleitung vom
     * gleichen Nutzer aus gehen).
     */
    NOANSWER(2),
    /**
     * Der Angerufene hat keinen bereiten Anrufweg (leitungslos bei
     * MuLi-Rufnummernpool) oder ist belegt (Leitungsruf).
     */
    BUSY(3),
    /**
     * Voicemailbox. Erst wenn klar ist, dass es eine VMB-Weiterschaltung ist.
     */
    VOICEMAILBOX(4),
    /**
     * Ein Fax wurde erfolgreich verschickt.
     */
    FAX(5),

    /**
     * CDR was closed incorrectly. Calling party hung up without any messages
     */
    FAILED(6),

    /**
     * Fax send operation was failed.
     */
    FAX_FAILED(7);

    private final int dbId;

    private CallResolution(int dbId) {
        this.dbId = dbId;
    }

    @Override
    public int getDbId() {
        return dbId;
    }
}

// Stand-in for the PBX core: the jOOQ pojo of a row of the "cdrsummary" table (one call list entry of an account).
package de.starface.db.jooq.generated.tables.pojos;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * Times are epoch milliseconds.
 */
@Data
public class Cdrsummary {
    private Long id;
    private Long callid;
    private Integer cdraccountid;
    private Integer calleraccountid;
    private String callercallerid;
    private String callername;
    private String callernumber;
    private Integer calledaccountid;
    private String calledcallerid;
    private String calledname;
    private String callednumber;
    private String dialednumber;
    private Integer serviceid;
    private Long starttime;
    private Long ringingtime;
    private Long linktime;
    private Long callresulttime;
    private String callresult;
    private Integer callresultcausedby;
    private Integer lineid;
    private String linename;
    private String callbacknumber;
    private Boolean callbacknumberextern;
    private String answeredelsewhere;
    private String answeredbyusername;
    private Boolean incoming;
    private Boolean answered;
    private Boolean hasvoicemail;
    private Boolean hasmonitor;
    private Boolean hasfax;
    private Boolean deleted;
    private Boolean privatecall;
    private Long duration;
    private String comment;
    private String commentauthor;
    private LocalDateTime commentmodified;
    private Boolean calledback;
    private String calledbackauthor;
    private LocalDateTime calledbackmodified;
}

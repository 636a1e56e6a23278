package de.galvimex.starface.persistence.databean.config.line;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A provider configuration as delivered by the provider management service: the SIP defaults of
 * ProviderDefaultSipBean, plus the number signalling entries of the provider (stored under its
 * phonenumbertype in providersignalling) and its NGN route.
 */
@Getter
public class SppmsProviderConfigBean extends ProviderDefaultSipBean {
    private static final long serialVersionUID = 1L;

    private List<Signalling> signaling = new ArrayList<>();
    private String ngnroute;

    /**
     * One row of providersignalling.
     */
    @Getter
    @Setter
    public static class Signalling implements Serializable {
        private static final long serialVersionUID = 1L;

        private String key;
        private String value;
        private String signaling;
        private boolean anonymous;
        private boolean call_deflection;
    }
}

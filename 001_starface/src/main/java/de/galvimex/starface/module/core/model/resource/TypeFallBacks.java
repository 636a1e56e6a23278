package de.galvimex.starface.module.core.model.resource;

/**
 * Reaktion auf das nicht vorhandensein von Ressourcen bestimmter Typen.
 */
public enum TypeFallBacks {
    /**
     * Es wird nicht auf Elemente anderer Typen zurueckgegriffen.
     */
    DONT_FALLBACK,

    /**
     * Fehlt der Typ, wird die gefundene Sprachversion im vorhandenen Typ geliefert.
     */
    TYPE_ONLY,

    /**
     * Fehlt der Typ in der gefundenen Sprache, wird auf diesen Typ in der Standardsprache zurueckgegriffen.
     * Ist auch dieser nicht vorhanden, gibt es kein Ergebnis.
     */
    LANGUAGE_ONLY,

    /**
     * Fehlt der Typ in der gefundenen Sprache, wird auf diesen Typ in der Standardsprache zurueckgegriffen.
     * Ist auch dieser nicht vorhanden, wird die gefundene Sprachversion im vorhandenen Typ geliefert.
     */
    LANGUAGE_THEN_TYPE,

    /**
     * Fehlt der Typ, wird auf die sprachunabhaengige Standardressource zurueckgegriffen.
     */
    ALL_THE_WAY
}

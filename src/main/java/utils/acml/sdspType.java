package utils.acml;

/** Engine a routine runs on. */
public enum sdspType {
    SDSPA,
    SDSPC,
    SCPU
}

package dsp.etdmodel.params;

/** Names of params that are not specific to one box. */
public final class GeneralParams {

    /** Boolean: the data manipulator converts unsigned data to signed. */
    public static final String unsigned2Signed = "unsigned2Signed";

    private GeneralParams() {
    }
}

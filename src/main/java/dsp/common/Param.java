package dsp.common;

import java.util.ArrayList;
import java.util.List;

/** A box parameter. The value is kept as text; the typed getters parse it. */
public class Param {
    public String val;

    public Param(Object value) {
        val = value == null ? null : value.toString();
    }

    /** The value as an int; "true"/"false" give 1/0 and "3.0" gives 3. */
    public int getInt() {
        String s = val.trim();
        if (s.equalsIgnoreCase("true")) {
            return 1;
        }
        if (s.equalsIgnoreCase("false")) {
            return 0;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return (int) Double.parseDouble(s);
        }
    }

    public Double getDouble() {
        return Double.valueOf(val.trim());
    }

    /** True for "true" (any case) or a non-zero number. */
    public boolean getBoolean() {
        String s = val.trim();
        if (s.equalsIgnoreCase("true")) {
            return true;
        }
        if (s.equalsIgnoreCase("false") || s.isEmpty()) {
            return false;
        }
        return Double.parseDouble(s) != 0;
    }

    public String getString() {
        return val;
    }

    /** Parses "[1, 2, 3]", "1,2,3" or "1 2 3" into a new mutable list. */
    public List<Integer> getIntList() {
        List<Integer> list = new ArrayList<>();
        String s = val == null ? "" : val.replace("[", " ").replace("]", " ").trim();
        if (s.isEmpty()) {
            return list;
        }
        for (String item : s.split("[,\\s]+")) {
            if (!item.isEmpty()) {
                list.add(new Param(item).getInt());
            }
        }
        return list;
    }

    @Override
    public String toString() {
        return val;
    }
}

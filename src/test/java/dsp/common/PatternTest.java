package dsp.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class PatternTest {

    @Test
    void patternListIsBuiltIndexWiseAsIndependentMutablePatterns() {
        List<Pattern> p = Pattern.getPatternList(List.of(0, 2, 1), List.of(1, 16, 64), List.of(4, 3, 2));
        assertEquals("[(0,1,4), (2,16,3), (1,64,2)]", p.toString());
        // AguCopy rewrites one dim's inc in place and sets/appends dims: no slot may share another's object
        p.get(1).inc = 8;
        p.set(0, new Pattern(0, 2, 4));
        p.add(new Pattern(0, 128, 2));
        assertEquals("[(0,2,4), (2,8,3), (1,64,2), (0,128,2)]", p.toString());
        assertEquals(List.of(4, 3, 2, 2), Pattern.getField(p, Pattern.fields.RPT));
    }
}

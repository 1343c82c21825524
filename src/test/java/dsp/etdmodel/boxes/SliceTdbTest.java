package dsp.etdmodel.boxes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.enums.MemBankNames;

class SliceTdbTest {

    @Test
    void slicesMantissaAndExponent() {
        // mant 8 x 4 at 100 with meminc (1, 8); exp 1 x 4 at 500, broadcast in dim 0
        TensorDescriptor mant = new TensorDescriptor(new Shape(8, 4), List.of(1, 8), 100, 8, 32, 0, MemBankNames.L2);
        TensorDescriptor exp = new TensorDescriptor(new Shape(1, 4), List.of(0, 1), 500, 8, 32, 0, MemBankNames.L2);
        EtensorDescriptor in = new EtensorDescriptor(mant, exp);

        SliceTdb slice = new SliceTdb("s", new Shape(3, 2), new Shape(2, 1), in);
        EtensorDescriptor out = slice.getPortData(SliceTdb.outPort);

        assertEquals(List.of(3, 2), out.getMant().getShape().getDimSizes());
        assertEquals(100 + 2 * 1 + 1 * 8, out.getMant().getBase().intValue());
        assertEquals(List.of(1, 8), out.getMant().getMeminc());
        // dim 0 of the exponent is broadcast and kept whole; dim 1 is sliced like the mantissa
        assertEquals(List.of(1, 2), out.getExp().getShape().getDimSizes());
        assertEquals(500 + 1, out.getExp().getBase().intValue());
        // the input port is left unchanged
        assertEquals(List.of(8, 4), in.getMant().getShape().getDimSizes());
        assertEquals(100, in.getMant().getBase().intValue());

        // dims past the length's rank stay whole; a null exponent stays null
        TensorDescriptor m3 = new TensorDescriptor(new Shape(4, 6, 2), List.of(1, 4, 24), 0, 16, 16, 0, MemBankNames.L2);
        out = new SliceTdb("s", new Shape(4, 3), new Shape(0, 3), new EtensorDescriptor(m3)).getPortData(SliceTdb.outPort);
        assertEquals(List.of(4, 3, 2), out.getMant().getShape().getDimSizes());
        assertEquals(12, out.getMant().getBase().intValue());
        assertNull(out.getExp());
    }
}

package routine.sdspV2.sdma;

import dsp.common.TensorDescriptor;

public class CfgServices {

    /*
     * maps the element size and signedness of a tensor to the SDMA data type code.
     */
    public static int getModeType(TensorDescriptor descriptor) {
        int data_bytes = 0;

        boolean unsignedFlag = descriptor.getUnsigned();
        // Signedness matters only for 8-bit: signed gives 0 and unsigned gives 3. 16-bit gives 1
        // and 32-bit gives 2.
        switch (descriptor.getBits()) {
            case 8:
                if (!unsignedFlag) {
                    data_bytes = 0x0;
                } else {
                    data_bytes = 0x3;
                }
                break;

            case 16:
                data_bytes = 0x1;
                break;

            case 32:
                data_bytes = 0x2;
                break;

        }
        // Any other bit width falls through and returns 0, the same code as signed 8-bit.
        return data_bytes;

    }
}

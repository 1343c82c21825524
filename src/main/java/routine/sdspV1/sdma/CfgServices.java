/*
 * Maps element width to a mode code: 8-bit gives 3 if unsigned or 0 if signed, 16-bit gives 1,
 * 32-bit gives 2, and any other width gives 0.
 */
package routine.sdspV1.sdma;

import dsp.common.TensorDescriptor;

public class CfgServices{
	
	public static int getModeType(TensorDescriptor descriptor)
	{		
		boolean unsignedFlag = descriptor.getUnsigned();
		
		switch (descriptor.getBits())		
		{			
			case 8: return unsignedFlag?3:0;			
			case 16: return 1;			
			case 32: return 2;
			default: break;
		}
		return 0;
	}
}

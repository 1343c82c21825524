package routine.sdspV2.psum;

import addrSpace.common.AddrSpaceApi;
import addrSpace.lynx.DfmPipeChannel;

import cfgModel.EtdBox;

import controlResources.common.EngCapabilities;
import controlResources.lynx.PseRegsE;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.enums.MemBankNames;

import java.util.Arrays;

/**
 * The whole PSUM register set is queued during construction, so getConfigList can be called
 * straight after the constructor.
 */
public class Psum extends BasicModule{
	// ----------------------------------- Constructors -----------------------------------------------------

	/**
	 * @param etdBox
	 * @param deltaQInfo - in mantissa and exp format
	 * @param bias  - need both mantissa and exp format
	 * @param psum  - psum matrix
	 * @param ofmap
	 * @param numOfInCh
	 * @param storToLeftorRight  - store four outputs to right or to left in mem
	 * @param RMWen - read modify write is en/dis
	 * @param psumModeOp  - psum operation
	 * @param deltaQInfoOffset - offset in scalar from base
	 * @param convIndex     index of conv op
	 * @param preScaleShifts  number of pre scale shifts
	 */
	public Psum(EtdBox etdBox,
			EtensorDescriptor deltaQInfo, // in mantissa and exp format
			TensorDescriptor bias, // need both mantissa and exp format
			EtensorDescriptor psum, // psum matrix
			TensorDescriptor ofmap, // ofmap
			int numOfInCh,
			boolean storToLeftorRight,    // store four outputs to right or to left in mem
			boolean RMWen,     // read modify write is en/dis
			int psumModeOp,    // psum operation
			int deltaQInfoOffset,  // offset in scalar from base
			int convIndex,      // index of conv op
			int preScaleShifts     // number of pre scale shifts
	) {
		super();

		TensorDescriptor biasMant = null;
		TensorDescriptor psumMant = null;

		boolean isFinalSum = false;
		boolean isPsumIn = false;

		// modes 2 and 0 produce the final sum and need the bias
		if ((psumModeOp == 2) || (psumModeOp == 0)) {
			biasMant = bias;
			isFinalSum = true;
		}

		// mode 0, or mode 1 without read-modify-write, reads no previous psum
		if ((psumModeOp == 0) || ((psumModeOp == 1) && (RMWen == false))) {
			isPsumIn = false;
		} else {
			// no access to bias here!!!!!!!!
			psumMant = psum.getMant();
			isPsumIn = true;
		}

		// ----------------------------- Set up the pse param register
		AddrSpaceApi addrManagerPsum = new AddrSpaceApi(EngCapabilities.EngineType.PSUM);

		int biasBase = 0;
		int scaleBase = 0;
		int quantBase =0;
		
		// When this is not a final sum, the bias, scale and quant bases stay 0, and those
		// registers below are written as 0.
		if (isFinalSum == true) {
			biasBase = addrManagerPsum.getAddr(biasMant); // check
			scaleBase = addrManagerPsum.getAddr(deltaQInfo.getMant());
			quantBase = addrManagerPsum.getAddr(deltaQInfo.getExp());
		}

		// These are four psum slots, and unset slots stay 0. With one input channel only slot 0 is
		// filled, so slots 1 to 3 go out as 0.
		int psumBases[] = new int[4];

		if (isPsumIn == true) {
			// fully connected layers where you have 8 input chas
			if (numOfInCh == 1) {
				// With a single input channel only the slice at convIndex is read.
				psumBases[0] = addrManagerPsum.getAddr(psumMant, // check
						Arrays.asList(0, 0, convIndex), RMWen);
			} else {
				for (int i = 0; i < 4; i++) {
					psumBases[i] = addrManagerPsum.getAddr(psumMant,
							Arrays.asList(0, 0, i), RMWen);
				}
			}
		} else if ((psumModeOp == 1) && (RMWen == false)) {// no need to load anything just output the src results
			// In mode 1 without read-modify-write the read bases point at ofmap slices 0 to 3, so
			// the results go straight to the output.
			for (int i = 0; i < 4; i++) {
				psumBases[i] = addrManagerPsum.getAddr(ofmap, Arrays.asList(0, 0, i), RMWen); 
			}
		}

			int op = psumModeOp;
			// width sits in bits 2-3 of MODE, so it must stay within 0..3.
			int width = (int) Calc.log2(numOfInCh);
			int cout_simd_bqs = 1;
			int cout_simd_max = 0;
			// required to modify constructor with bool or get/"set"
			int high_128 = Calc.boolToInt(storToLeftorRight); // check 
			int ext_agu = 0;
			int fsum_inc = 1;
			if (ofmap.getMemBankName().equals(MemBankNames.PIPE))
				fsum_inc = 0; // Disable multi-channels for PIPE output
			int max_en = 0;
			// This is integer division, so preScaleShifts 8 gives 2 and 6 gives 1; the remainder
			// is lost.
			int preScale = (preScaleShifts) / 4;
			// Layout: op bits 0-1, width 2-3, deltaQInfoOffset 4-5, bit 6, bit 7, high_128 bit 8,
			// bit 9, fsum_inc bit 10, bit 11, preScale from bit 12. Fields are added rather than
			// masked, so an oversized value carries into the next field. Example: op 2, width 3,
			// offset 1, high_128 1, fsum_inc 1 gives 2+12+16+64+256+1024 = 1374.
			int mode = op + (width << 2) + (deltaQInfoOffset << 4) + (cout_simd_bqs << 6) + (cout_simd_max << 7)
					+ ( high_128 << 8) + (ext_agu << 9) + (fsum_inc << 10) + (max_en << 11) + (preScale << 12);

			addToCfgList(PseRegsE.MODE, mode);
			// For example, a 7x7 ofmap gives LENGTH 49.
			addToCfgList(PseRegsE.LENGTH, ofmap.getShape().getDimSizes(0) * ofmap.getShape().getDimSizes(1)); //H*W

			// The read ports take slots 0 and 2. Slots 1 and 3 go to the RDWR registers below,
			// unless numOfInCh is 8.
			addToCfgList(PseRegsE.L1RD0, psumBases[0]);
			addToCfgList(PseRegsE.L1RD1, psumBases[2]);

			// if to save in psum or out
			if (psumModeOp == 1) {
				// Mode 1 writes back to the same addresses it reads from.
				addToCfgList(PseRegsE.L1WR0, psumBases[0]);   //regular addressing for out config ofmap
				addToCfgList(PseRegsE.L1WR1, psumBases[2]);// ofmap worm0 worm 1
			} else {
				//check and fix for ctensor as output - need to add name to enum
				if (ofmap.getMemBankName().equals(MemBankNames.PIPE)) { // config
                    int ofmapBase;
                    // PIPE output takes DFM pipe channels 0 and 1 here, and channels 2 and 3 for
                    // the RDWR registers below.
                    DfmPipeChannel dfmRes = EtdBox.getPipeDfm(0);
                    ofmapBase = etdBox.getDfmPipeChannel(dfmRes);
					addToCfgList(PseRegsE.L1WR0, ofmapBase);
                    dfmRes = EtdBox.getPipeDfm(1);
                    ofmapBase = etdBox.getDfmPipeChannel(dfmRes);
					addToCfgList(PseRegsE.L1WR1, ofmapBase);
				} else {
					addToCfgList(PseRegsE.L1WR0, addrManagerPsum.getAddr(ofmap, new int[] { 0, 0, 0 }));// config
																											// ofmap
																											// worm0
					addToCfgList(PseRegsE.L1WR1, addrManagerPsum.getAddr(ofmap, new int[] { 0, 0, 1 }));// config
																											// ofmap
																											// worm
																											// 1
				}
			}
			// ofmap worm 1
			if (numOfInCh == 8) {
				// With 8 input channels the RDWR registers carry ofmap slices 2 and 3 instead of
				// psum slots 1 and 3.
				if (ofmap.getMemBankName().equals(MemBankNames.PIPE)) { // check
                    int ofmapBase11;
                    DfmPipeChannel dfmRes = EtdBox.getPipeDfm(2);
                    ofmapBase11 = etdBox.getDfmPipeChannel(dfmRes);
					addToCfgList(PseRegsE.L1RDWR0, ofmapBase11);
                    dfmRes = EtdBox.getPipeDfm(3);
                    ofmapBase11 = etdBox.getDfmPipeChannel(dfmRes);

					addToCfgList(PseRegsE.L1RDWR1, ofmapBase11);
				} else {
					addToCfgList(PseRegsE.L1RDWR0, addrManagerPsum.getAddr(ofmap, new int[] { 0, 0, 2 }));// config
																											// ofmap
																											// worm0
					addToCfgList(PseRegsE.L1RDWR1, addrManagerPsum.getAddr(ofmap, new int[] { 0, 0, 3 }));// config
																											// ofmap
																											// worm0
				}
			} else {
				addToCfgList(PseRegsE.L1RDWR0, psumBases[1]);
				addToCfgList(PseRegsE.L1RDWR1, psumBases[3]);
			}

			//Only MSB
			addToCfgList(PseRegsE.BIAS   , biasBase);
			// Scale and quant are split into low and high halves. The high half of bias is written
			// as 0 below.
			addToCfgList(PseRegsE.SCALE  , AddrSpaceApi.getBaseLow(scaleBase));
			addToCfgList(PseRegsE.QUANT  , AddrSpaceApi.getBaseLow(quantBase));
			addToCfgList(PseRegsE.MAX, 0);
			//HARDCODE: to zero I dont know what is it
			addToCfgList(PseRegsE.BIAS_H   , 0      );
			addToCfgList(PseRegsE.SCALE_H  , AddrSpaceApi.getBaseHigh(scaleBase));
			addToCfgList(PseRegsE.QUANT_H  , AddrSpaceApi.getBaseHigh(quantBase));
	}
}

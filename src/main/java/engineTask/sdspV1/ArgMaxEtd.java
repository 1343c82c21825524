/*
 * Configures an ArgMax ETD box. Multi-dimensional input gets a 16-bit-index ArgMax routine and 1D
 * input gets an ArgMax1D routine, followed by DFM copy configs for the input and for one or two
 * index outputs. All of this goes into one Command queued with addNewCommand. For 1D input whose
 * logical SIMD size is not a multiple of 32, and whose mode type is not 3, VectorGeneratorExe
 * commands are queued before and after that Command. getConfiguration returns what has
 * accumulated.
 */
package engineTask.sdspV1;

import cfgModel.Command;
import cfgModel.EtdConfigSet;
import cfgModel.SizeConstrainEtdBox;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;
import controlResources.common.SdmaModuls;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.boxes.ArgMaxTdb;

import routine.acml.RoutineAdapter;
import routine.sdspV1.api.sdspa.ArgMax16BitIdx;
import routine.sdspV1.api.sdspa.ArgMax1D;
import routine.sdspV1.sdma.AguCopy;

public class ArgMaxEtd extends SizeConstrainEtdBox {

    public ArgMaxEtd(ArgMaxTdb argMaxTdb) {
        super(argMaxTdb,1);
    }

    @Override
    public EtdConfigSet getConfiguration() {
        // Input port data
        EtensorDescriptor  ifmap = (EtensorDescriptor) getPortData(getInPortName(0));
        // Output port data
        EtensorDescriptor ofmap = (EtensorDescriptor) getPortData(getOutPortName());

        // Queues its commands on this box; getFinalEtdConfigList then returns everything they
        // added.
        calcArgMaxConfigurations(ifmap, ofmap);

        return getFinalEtdConfigList();
    }

    public void calcArgMaxConfigurations(EtensorDescriptor ifmap, EtensorDescriptor ofmap)
    {
        int loopSize=ifmap.getMant().getShape().getTotalSize();
        int simdIndex= getParamData("simdInIdx").getInt();
        int simdOutSize= getParamData("simdOutPhySize").getInt();
        int inSimdSize = getParamData("simdInLogicSize").getInt();

        setEtdName("ArgMax");

        // 1D input whose SIMD size is not a multiple of 32
        if (ifmap.getMant().getNofDim()==1 && inSimdSize%32!=0 && ifmap.getMant().getModeType()!= 3 )
        {
            //insert etd before this to create the last int simd padded with zeros
            TensorDescriptor sliceLastSimd = ifmap.getMant().getSlice(simdIndex,ifmap.getMant().getDimSize(0)-1,1,1);
            // This command is queued before the main one, and the same test runs again after it,
            // so each padding command gets its trimming command; for example, inSimdSize 40 passes
            // a remainder of 8.
            addNewCommand(VectorGeneratorExe.exec(128,this, sliceLastSimd, inSimdSize%32));
        }

        Command command = new Command();

        IEngines sdmaEngInput=getEng(0);
        IEngines sdmaEngOutput0=getEng(1);
        IEngines sdmaEngOutput1;
        // A third engine takes the second index output only when the input has more than one
        // dimension, the output has more than one element and simdOutSize is above 1; otherwise
        // both index outputs share engine 1.
        if ((ifmap.getMant().getNofDim()>1 && ofmap.getMant().getShape().getTotalSize()>1 && simdOutSize>1))
        {
           sdmaEngOutput1=getEng(2);
        }
        else
        {
            sdmaEngOutput1=getEng(1);
        }

        if (ifmap.getMant().getNofDim()>1)
        {//argmax16
            ArgMax16BitIdx routine = new ArgMax16BitIdx();
            // The loop size is split into bits 15-30 and the low 15 bits; for example, 100000
            // gives HIGH 3 and LOW 1696 (3*32768 + 1696).
            routine.set("LOOP_SIZE_HIGH" ,(loopSize&0x7fff8000)>>15 );
            routine.set("LOOP_SIZE_LOW",(loopSize&0x00007fff) );
            routine.set("IN_VEC_PTR", getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
            routine.set("INC_IN", 0);
            routine.set("OUT_VEC_MAX_INDX0_PTR", getDfmAddr(sdmaEngOutput0, EngCapabilities.CopyType.DFM_SNK));
            routine.set("OUT_VEC_MAX_INDX1_PTR", getDfmAddr(sdmaEngOutput1, EngCapabilities.CopyType.DFM_SNK));
            routine.set("INC_OUT", 0);
            routine.set("NUM_OF_LOGIC_ELEMENTS", inSimdSize-1);

            int ifmapModeType = ifmap.getMant().getModeType();
            int varruSIlBlock = ifmap.getMant().getShape().getDimSizes(0);
            routine.set("VARU_MODE_TYPE" ,ifmapModeType);
            routine.set("SMAX_INDEX_MODE_TYPE",ifmap.getMant().getModeType());

            // A first dimension of 1 disables nothing first. Otherwise the first element is
            // disabled, then the shape's first size minus 1 are disabled and 1 is enabled; a size
            // of 4 gives NUM_OF_DIS 3.
            if (ifmap.getMant().getDimSize(0) == 1)  {
                routine.set("SCMU0_DIS_FIRST" ,0);
                routine.set("SCMU0_NUM_OF_EN" ,0);
                routine.set("SCMU0_NUM_OF_DIS" ,1);
            }
            else  {
                routine.set("SCMU0_DIS_FIRST" ,1);
                routine.set("SCMU0_NUM_OF_DIS" ,varruSIlBlock-1);
                routine.set("SCMU0_NUM_OF_EN" ,1);
            }

            // An odd simdOutSize above 1 enables all but one of the first two dimensions' elements
            // (4x3 gives 11 enabled, 1 disabled). A simdOutSize of 1 disables first and enables
            // none, and an even size enables none and disables 1.
            if (simdOutSize%2 ==1)  {
                if (simdOutSize>1)  {
                    routine.set("SCMU1_NUM_OF_EN" ,ifmap.getMant().getDimSize(0)*ifmap.getMant().getDimSize(1)-1);
                    routine.set("SCMU1_NUM_OF_DIS" ,1);
                    routine.set("SCMU1_DIS_FIRST" ,0);
                }
                else  {
                    routine.set("SCMU1_DIS_FIRST" ,1);
                    routine.set("SCMU1_NUM_OF_EN" ,0);
                    routine.set("SCMU1_NUM_OF_DIS" ,0);
                }
            }
            else  {
                routine.set("SCMU1_DIS_FIRST" ,0);
                routine.set("SCMU1_NUM_OF_EN" ,0);
                routine.set("SCMU1_NUM_OF_DIS" ,1);
            }

            int ofmapTotalSize = ofmap.getMant().getShape().getTotalSize();
            // The results are shared between the two index outputs; an even size at simdIndex
            // splits them evenly, so 12 elements give 6 and 6.
            int numOfEnOut1=ofmapTotalSize/2;
            int numOfEnOut0=ofmapTotalSize/2;

            //in case ofmap dims are odd.
            if (ofmap.getMant().getShape().getDimSizes(simdIndex)%2 ==1)
            {
                // An odd size gives output 1 the extra share: a total of 12 with size 3 gives
                // 12/3*2 = 8 for output 1 and 12/3*1 = 4 for output 0.
                numOfEnOut1=ofmapTotalSize/ofmap.getMant().getShape().getDimSizes(simdIndex)*(ofmap.getMant().getShape().getDimSizes(simdIndex)/2+1);
                numOfEnOut0=ofmapTotalSize/ofmap.getMant().getShape().getDimSizes(simdIndex)*(ofmap.getMant().getShape().getDimSizes(simdIndex)/2);
            }
            // Each count is split into bits 15-30 and the low 15 bits, the same way as the loop
            // size.
            routine.set("ACTUAL_NUM_OF_RES_OUT1_HIGH", (numOfEnOut1&0x7fff8000)>>15 );
            routine.set("ACTUAL_NUM_OF_RES_OUT1_LOW",(numOfEnOut1&0x00007fff) );
            routine.set("ACTUAL_NUM_OF_RES_OUT0_HIGH",(numOfEnOut0&0x7fff8000)>>15 );
            routine.set("ACTUAL_NUM_OF_RES_OUT0_LOW",(numOfEnOut0&0x00007fff) );
            //ACTUAL_NUM_OF_RES_OUT_1DIM is used during creation of index0 and index1 vectors,
            //SCMU_NUM_OF_EN during creation of the vector containing the max indices.
            routine.set("ACTUAL_NUM_OF_RES_OUT_1DIM",0);
            routine.set("VARU_SIL_BLOCK_MODE",varruSIlBlock );

            command.add(RoutineAdapter.getConfigList(routine));
        }
        else
        {//argmax 1D
            ArgMax1D routine = new ArgMax1D();

            routine.set("IFMAP_MODE_TYPE", ifmap.getMant().getModeType()); //mode type
            routine.set("IN_BASE", getDfmAddr(sdmaEngInput, EngCapabilities.CopyType.DFM_SRC));
            routine.set("INC_IN", 0);
            routine.set("VARU_MODE_TYPE",ifmap.getMant().getModeType());
            routine.set("VARU_SIL_BLOCK_MODE",0);
            routine.set("LOOP_SIZE", loopSize);

            //smax index outputs
            routine.set("OUT_VEC_MAX_INDX0_BASE", getDfmAddr(sdmaEngOutput0, EngCapabilities.CopyType.DFM_SNK));//index0
            routine.set("MAX_INDEX_MODE_TYPE", 1);

            //predicate enable
            routine.set("RUNOVER_MAX_PREDICATE", 0);

            routine.set("RUN_OVER_VALUE", 0);
            routine.set("SHIFT_VALUE", 5);

            routine.set("INIT_LOOP_SIZE", 0x10);

            int mux0 = 0;   //vac, sil
            int mux1 = 0x7fff;
            routine.set("MUX_VAL_H", mux0);
            routine.set("MUX_VAL_L", mux1);


            command.add(RoutineAdapter.getConfigList(routine));
        }

        //dfm config
        AguCopy dfmCpIfmap = new AguCopy(ifmap.getMant(), SdmaModuls.AGU_SRC, EngCapabilities.CopyType.DFM_SRC);
        dfmCpIfmap.SetAgu(ifmap.getMant(), false);
        command.add(dfmCpIfmap.setGetConfigListParamsAndDefaults(sdmaEngInput));

        //dfm out
        if (ofmap.getMant().getShape().getDimSizes(simdIndex)>1)
        {
            //dfm config smax_index0
            TensorDescriptor ofmap0 = ofmap.getMant().getSlice(simdIndex,1,2,simdOutSize/2);
            // ofmap0 takes simdOutSize/2 entries starting at 1, and ofmap1 takes simdOutSize/2 +
            // simdOutSize%2 entries starting at 0; for example, simdOutSize 5 gives 2 and 3.
            AguCopy dfmCpOfmap0 = new AguCopy(ofmap0, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
            dfmCpOfmap0.SetAgu(ofmap0, false);
            command.add(dfmCpOfmap0.setGetConfigListParamsAndDefaults(sdmaEngOutput0));

            //dfm config smax_indexs1
            TensorDescriptor ofmap1 = ofmap.getMant().getSlice(simdIndex,0,2,simdOutSize/2+simdOutSize%2);//HW generates even index0 values
            AguCopy dfmCpOfmap1 = new AguCopy(ofmap1, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
            dfmCpOfmap1.SetAgu(ofmap1, false);
            // Written through sdmaEngOutput1, which is engine 1 again unless the test above chose
            // engine 2.
            command.add(dfmCpOfmap1.setGetConfigListParamsAndDefaults(sdmaEngOutput1));
        }
        else
        {
            //dfm config smax_index0
            TensorDescriptor ofmap0 = ofmap.getMant().getSlice(simdIndex,0,1,1);
            // With a single element at simdIndex, one slice of one entry is written through engine
            // 1.
            AguCopy dfmCpOfmap0 = new AguCopy(ofmap0, SdmaModuls.AGU_SNK, EngCapabilities.CopyType.DFM_SNK);
            dfmCpOfmap0.SetAgu(ofmap0, false);
            command.add(dfmCpOfmap0.setGetConfigListParamsAndDefaults(sdmaEngOutput0));
        }

        // The main command goes after any padding command and before any trimming command.
        addNewCommand(command);
        if (ifmap.getMant().getNofDim()==1 && inSimdSize%32!=0  && ifmap.getMant().getModeType()!= 3)
        {
            //insert etd after this to keep the first int simd only and remove the added zeros
            TensorDescriptor sliceLastSimd = ifmap.getMant().getSlice(simdIndex,ifmap.getMant().getDimSize(0)-1,1,1);
            addNewCommand(VectorGeneratorExe.exec(0,this, sliceLastSimd, inSimdSize%32));
        }
        }
    /**
     * Multiplies the input's dimension sizes from 0 through dimIdx; for example, sizes 4, 3, 2
     * with dimIdx 1 give 12, and a negative dimIdx gives 1.
     */
    protected Integer getTotalSize(EtensorDescriptor in, int dimIdx)
    {
        int i;
        int numOfEn=1;

        for (i=0;i<=dimIdx ;i++ )
        {
            numOfEn=numOfEn*in.getMant().getDimSize(i);
        }
        return numOfEn;
    }
}

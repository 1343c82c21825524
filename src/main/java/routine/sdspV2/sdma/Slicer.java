/*
 * Builds the sink slicer register settings for a copy: on each axis it keeps the positions between
 * a leading cut and a trailing cut, and it writes the sink memory increment alongside them. The
 * constructor builds the shape and increment from the tensor descriptor and takes the two cut
 * shapes as given. One of the two setConfigListParams methods is then called, and it adds register
 * writes through the inherited addToCfgList, or adds nothing when the slice flag is off.
 * transformList chooses which tensor axis feeds each hardware axis and can be replaced before
 * configuration.
 */
package routine.sdspV2.sdma;

import controlResources.common.EngCapabilities;
import controlResources.common.SdmaRegsE;

import dsp.common.Shape;
import dsp.common.TensorDescriptor;

public class Slicer extends BasicModule
{

    private Shape inPort;
    private Shape memInc;
    private Shape sliceBefore;
    private Shape sliceAfter;


    /**
     * Hardware axis i reads tensor axis transformList[i], so every entry must be a valid axis
     * index in all three shapes.
     */
    private int [] transformList;

    /**
     * When false, both configuration methods return without adding anything.
     */
    private boolean SliceFlag;

    public Slicer()
    {

    }

    public Slicer(TensorDescriptor tensorDescriptor, Shape sliceBefore, Shape sliceAfter, boolean SliceFlag)
    {
        // Identity order, so hardware axis i takes tensor axis i until setPermutlist replaces it.
        this.transformList = new int [] {0, 1, 2, 3};

        this.inPort                              = new Shape(tensorDescriptor.getShape());
        this.memInc                              = new Shape(tensorDescriptor.getMeminc());
        this.sliceBefore                         = sliceBefore;
        this.sliceAfter                          = sliceAfter;
        this.SliceFlag                           = SliceFlag;



    }

    public Shape getInPort()
    {
        return inPort;
    }

    public void setInPort(Shape inPort)
    {
        this.inPort = inPort;
    }

    public Shape getMemInc()
    {
        return memInc;
    }

    public void setMemInc(Shape memInc)
    {
        this.memInc = memInc;
    }

    public Shape getsliceBefore()
    {
        return sliceBefore;
    }


    public Shape getsliceAfter()
    {
        return sliceAfter;
    }

    public boolean isSliceFlag()
    {
        return SliceFlag;
    }

    /**
     * Writes all four hardware axes from the shapes, so the input shape, meminc and both cut
     * shapes need at least maxDimSizesAgu axes.
     */
    public void setConfigListParamsSumAguIsp12BitsTo16Bits()//case center value equal to total shape and bigger than 12bits
    {
        if(isSliceFlag()) {
            addEngRequirement(EngCapabilities.Functionality.ZeroPadding);// TODO check if needed

            // Looks for one axis that holds the whole tensor when the tensor has more than 4095
            // elements, e.g. shape [5000,1,1,1]. The scan covers as many axes as sliceAfter has.
            int dimWithAllSizeIdx=-1;
            for(int dimidx=0;dimidx<getsliceAfter().getDimSizes().size();dimidx++)
                if(getInPort().getTotalSize()==getInPort().getDimSizes(dimidx) && getInPort().getTotalSize()>4095)
                {
                    dimWithAllSizeIdx=dimidx;
                    break;

                }

            // If that axis has no cuts and a meminc of 1, the method returns before adding any
            // register, so no slicer setting is produced.
            if(dimWithAllSizeIdx>=0)
                if(getsliceBefore().getDimSizes(dimWithAllSizeIdx)==0 && getsliceAfter().getDimSizes(dimWithAllSizeIdx)==0 && getMemInc().getDimSizes(dimWithAllSizeIdx)==1)
                    return;


            for (int dim = 0; dim <SdmaRegsT.maxDimSizesAgu; dim++) {
                addToCfgList(SdmaRegsT.snkMeminc[dim], getMemInc().getDimSizes(transformList[dim]));
                addToCfgList(SdmaRegsT.sinkSlicerThrLow[dim], getsliceBefore().getDimSizes(transformList[dim]));
                // Thresholds are inclusive positions. For an axis of size 10 with 2 cut before and
                // 3 cut after, low is 2 and high is 10-3-1=6, so positions 2 to 6 are kept.
                addToCfgList(SdmaRegsT.sinkSlicerThrHigh[dim], getInPort().getDimSizes(transformList[dim]) - getsliceAfter().getDimSizes(transformList[dim]) - 1);

            }
            addToCfgList(SdmaRegsE.SLICER_CFG, 0x17);// 13 addressGen mode  and all dim controller  and ZP controller bypass ZP
            // This entry is added after the loop's entry for the same register, so the zero comes
            // after the meminc value written for hardware axis 2.
            addToCfgList(SdmaRegsT.snkMeminc[2], 0);// TODO move
            addToCfgList(SdmaRegsE.SNK_AGU_SUM_CFG, (0x3 << 6) +(1 << 0));// [0] Sum agu mode  [8:6] 3 sum on first 3 dimentions is normal

        }

    }
    /**
     * Uses the same early exit and threshold formula as the method above, but only the first n
     * hardware axes take values from the shapes, where n is the number of axes in sliceBefore. The
     * remaining axes get meminc 1 and both thresholds 0; with a three-axis sliceBefore, for
     * example, axis 3 gets 1, 0, 0. Here the sum configuration is written as 0.
     */
    public void setConfigListParamsSumAguIsp16BitsTo12Bits()//case Isp +-
    {
        if(isSliceFlag()) {
            addEngRequirement(EngCapabilities.Functionality.ZeroPadding);

            int dimWithAllSizeIdx=-1;
            for(int dimidx=0;dimidx<getsliceAfter().getDimSizes().size();dimidx++)
                if(getInPort().getTotalSize()==getInPort().getDimSizes(dimidx) && getInPort().getTotalSize()>4095)
                {
                    dimWithAllSizeIdx=dimidx;
                    break;

                }

            if(dimWithAllSizeIdx>=0)
                if(getsliceBefore().getDimSizes(dimWithAllSizeIdx)==0 && getsliceAfter().getDimSizes(dimWithAllSizeIdx)==0 && getMemInc().getDimSizes(dimWithAllSizeIdx)==1)
                    return;

            int nofDim0base=getsliceBefore().getDimSizes().size();


            for (int dim = 0; dim <SdmaRegsT.maxDimSizesAgu; dim++) {
                if(nofDim0base>dim) {
                    addToCfgList(SdmaRegsT.snkMeminc[dim], getMemInc().getDimSizes(transformList[dim]));
                    addToCfgList(SdmaRegsT.sinkSlicerThrLow[dim], getsliceBefore().getDimSizes(transformList[dim]));
                    addToCfgList(SdmaRegsT.sinkSlicerThrHigh[dim], getInPort().getDimSizes(transformList[dim]) - getsliceAfter().getDimSizes(transformList[dim]) - 1);
                }
                else
                {
                    addToCfgList(SdmaRegsT.snkMeminc[dim], 1);
                    addToCfgList(SdmaRegsT.sinkSlicerThrLow[dim], 0);
                    addToCfgList(SdmaRegsT.sinkSlicerThrHigh[dim], 0);
                }
            }
            addToCfgList(SdmaRegsE.SLICER_CFG, 0x17);// 13 addressGen mode  and all dim controller  and ZP controller bypass ZP
            addToCfgList(SdmaRegsE.SNK_AGU_SUM_CFG, 0);// [0] Sum agu mode  [8:6] 3 sum on first 3 dimentions is normal

        }



    }

    /**
     * Returns the array itself, so changing its entries changes any later configuration.
     */
    public int[] getPermutlist()
    {
        return transformList;
    }

    public void setPermutlist(int [] transformList)
    {
        this.transformList = transformList;
    }





}

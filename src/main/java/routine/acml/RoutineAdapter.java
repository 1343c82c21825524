/*
 * Builds hardware config lists for a routine, either from a RoutineDriver's logical config map or
 * from an AcmlBase argument map, and shifts each address left by WorkInProcess.addressAdjust.
 * Every path except the one that copies an existing ConfigList first registers the routine through
 * AcmlFunc, once per engine type and name. Registration loads binaries chosen by the current
 * HwDescApi system. The argument-merging overloads add caller-supplied values in one of two ways:
 * off LYNX they insert DNN_REST_ARG_DATA entries before each matching config, and on LYNX they
 * replace the matching config with an immediate argument write.
 */
package routine.acml;

import asminstruction.ClirHwOpcodeSet;

import cfgModel.Config;
import cfgModel.ConfigList;

import controlResources.common.EngCapabilities;
import controlResources.common.OpcodeType;

import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import lynxWorkInProcess.WorkInProcess;

import utils.RoutineDriver;
import utils.acml.AcmlBase;
import utils.acml.sdspType;

public class RoutineAdapter
{
	public static ConfigList getConfig(RoutineDriver _routineDriver , Map<String , EtensorDescriptor> _operands , Map<String , Integer> _opParms , Map<String , Integer> _mem)
	{
		// Passes the driver's operand-resolved map together with the routine's engine type, name
		// and expected cycles, so the returned list carries the cycle estimate.
		return l2pCfgList(_routineDriver.getConfig(_operands , _opParms , _mem) , _routineDriver.getRoutine().getEngineType() , _routineDriver.getRoutine().getName() , _routineDriver.getExpectedCycles());
	}
	private static ConfigList l2pCfgList( Map<String , Tuple2<Integer,Integer>> logicCfg , sdspType sdsp , String name ,Integer expectedCycles)
	{
		ConfigList list = new ConfigList(sdspTypeToEngineType(sdsp));
		list.setRoutineName(name);
		// Registration runs before any entry is added, but only takes effect if AcmlFunc has no
		// routine yet for this engine type and name.
		registerRoutine(name , sdspTypeToEngineType(sdsp) , logicCfg);

		for(Map.Entry<String,Tuple2<Integer,Integer>>e : logicCfg.entrySet())
		{
			Tuple2<Integer,Integer> val = e.getValue();
			// Each key becomes one Config with a shifted address and the tuple's second value; for
			// example, with an addressAdjust of 2, logical address 5 becomes 20.
			list.add(new Config(val.first << WorkInProcess.addressAdjust , e.getKey() , val.second));
		}
		list.setExpectedCycles(expectedCycles);
		return list;
	}
	/**
	 * Same conversion as l2pCfgList, but for an AcmlBase, and no expected cycle count is set.
	 */
	public static ConfigList getConfigList(AcmlBase routineCfg)
	{
		ConfigList list = new ConfigList(sdspTypeToEngineType(routineCfg.getEngineType()));
		list.setRoutineName(routineCfg.getName());

		Map<String,Tuple2<Integer, Integer>> argsMap = routineCfg.getArgsMap();
		registerRoutine( routineCfg.getName() , sdspTypeToEngineType(routineCfg.getEngineType()) ,  argsMap);


		for( String _str : argsMap.keySet() )
		{
			Tuple2<Integer, Integer> _tmpTunple = argsMap.get(_str);
			list.add(new Config(_tmpTunple.first << WorkInProcess.addressAdjust , _str , _tmpTunple.second));
		}
		
		return list;
	}
	
	/**
	 * Builds the list from the routine's argument map and merges the values from _argMapList into
	 * it, one key at a time.
	 */
	public static ConfigList getConfigList(AcmlBase routineCfg , List<Tuple2<String , Integer>> _argMapList)
	{
		ConfigList list = new ConfigList(sdspTypeToEngineType(routineCfg.getEngineType()));
		list.setRoutineName(routineCfg.getName());
		registerRoutine( routineCfg.getName() , sdspTypeToEngineType(routineCfg.getEngineType()) ,  routineCfg.getArgsMap());

		for( String _str : routineCfg.getArgsMap().keySet() )
		{
			Tuple2<Integer, Integer> _tmpTunple = routineCfg.getArgsMap().get(_str);
			// Outside LYNX, argument values are written as extra DNN_REST_ARG_DATA entries before the config
			if(HwDescApi.getInstance().getCrSystem() != HwDescSystems.LYNX)
			{
				// Every tuple whose name matches adds its own address-0 entry, so a name repeated
				// in _argMapList yields several entries ahead of the config.
				for(Tuple2<String , Integer> tunple1 : _argMapList)
				{
					if(tunple1.first.equals(_str))
					{
						list.add(new Config(0 ,"DNN_REST_ARG_DATA" , tunple1.second, true));
					}
				}
				list.add(new Config(_tmpTunple.first  << WorkInProcess.addressAdjust, _str , _tmpTunple.second));
			}
			else
			{
				boolean isArg = false;
				for( Tuple2<String , Integer> _tmpTuple2 : _argMapList )
				{
					if(_tmpTuple2.first.equals( _str ))
					{
						// Keeps the shifted address but takes its value from the argument tuple,
						// and names the entry "SIMPLE ARGUMENT_" plus the key.
						Config cfg = new Config(_tmpTunple.first << WorkInProcess.addressAdjust, "SIMPLE ARGUMENT"+"_"+_str , _tmpTuple2.second , new OpcodeType(ClirHwOpcodeSet.WrArg2Imm));
						cfg.setArgumentConfig(true);
						list.add(cfg);
						isArg = true;
					}
				}
				// Keys without any matching argument keep their plain config entry.
				if(!isArg)
					list.add(new Config(_tmpTunple.first << WorkInProcess.addressAdjust, _str , _tmpTunple.second));
			}
		}
		return list;
	}



	/**
	 * Applies the same argument merge to an existing list and copies its engine type, allocation
	 * and routine name; it does no registration and no further address shift.
	 */
	public static ConfigList getConfigList(ConfigList cfgList ,List<Tuple2<String , Integer>> _argMapList  )
	{
		ConfigList list = new ConfigList(cfgList.getEngineType() , cfgList.getEngAlloc() , cfgList.getRoutineName());
		for(Config cfg : cfgList.getCfgList())
		{
			if(HwDescApi.getInstance().getCrSystem()  != HwDescSystems.LYNX)
			{
				for(Tuple2<String , Integer> tunple1 : _argMapList)
				{
					if(tunple1.first.equals(cfg.addrStr))
					{
						list.add(new Config(0 ,"DNN_REST_ARG_DATA" , tunple1.second, true));
					}
				}
				list.add(cfg);			}
			else
			{
				// On LYNX, matching arguments replace the config with an immediate argument write
				boolean isArg = false;
				for( Tuple2<String , Integer> _tmpTuple2 : _argMapList )
				{
					if(_tmpTuple2.first.equals( cfg.addrStr ))
					{
						// cfg.addr is used as is, because the incoming list already holds adjusted
						// addresses.
						Config tempCfg = new Config(cfg.addr, "SIMPLE ARGUMENT"+"_"+_tmpTuple2.first , _tmpTuple2.second , new OpcodeType(ClirHwOpcodeSet.WrArg2Imm));
						tempCfg.setArgumentConfig(true);
						list.add(tempCfg);
						isArg = true;
					}
				}
				if(!isArg)
					list.add(cfg);
			}
		}
		return list;
	}

	private static void registerRoutine(String name , EngCapabilities.EngineType engineType , Map<String,Tuple2<Integer,Integer>> cfgsMap)
	{
		if(!AcmlFunc.isExist(engineType , name))
		{
			List<String[]> bin = registerRoutine(name , engineType);
			AcmlFunc func = new AcmlFunc(engineType , bin , name);
			// Stores the config map in the new function before it is added to the SDSP.
			func.put( cfgsMap , 0);
			func.addToSdsp();
		}
	}

	/**
	 * Each system check is independent; on any system other than CARACAL, TIGER or LYNX the
	 * returned list is empty. Non-hybrid LYNX adds two arrays from the pair, while hybrid LYNX
	 * uses the TIGER registration.
	 */
	private static List<String[]> registerRoutine(String name , EngCapabilities.EngineType engType)
	{
		List<String[]> bin = new ArrayList<String[]>();
		if(HwDescApi.getInstance().getCrSystem().equals(HwDescSystems.CARACAL))
			bin.add(routine.sdspV1.caracal.RegisterSdspRoutine.exec(name , engType));
		
		if(HwDescApi.getInstance().getCrSystem().equals(HwDescSystems.TIGER))
			bin.add(routine.sdspV1.tiger.RegisterSdspRoutine.exec(name , engType));
		
		if(HwDescApi.getInstance().getCrSystem().equals(HwDescSystems.LYNX))
		{
			if(WorkInProcess.lynxHybridEngines)
			{
				bin.add(routine.sdspV1.tiger.RegisterSdspRoutine.exec(name , engType));
			}
			else
			{
				Pair<String[],String[]> sdspcPair = routine.sdspV2.lynx.RegisterSdspRoutine.exec(name , engType);
				bin.add(sdspcPair.getFirst());
				bin.add(sdspcPair.getSecond());
			}
		}
		return bin;
	}
	private static EngCapabilities.EngineType sdspTypeToEngineType(sdspType sdsp)
	{
		if(sdsp.equals(sdspType.SDSPA))return EngCapabilities.EngineType.DSPA;
		if(sdsp.equals(sdspType.SDSPC))return EngCapabilities.EngineType.DSPC;
		if(sdsp.equals(sdspType.SCPU))return EngCapabilities.EngineType.SCPU;
		// Any other sdspType maps to null, and that null is then passed on to ConfigList and
		// registerRoutine.
		return null;
	}
}

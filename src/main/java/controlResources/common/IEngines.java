package controlResources.common;

/** Marker for an engine identity (SDMA, SDSP, SCPU, ...); engines are compared by identity. */
public interface IEngines {
}

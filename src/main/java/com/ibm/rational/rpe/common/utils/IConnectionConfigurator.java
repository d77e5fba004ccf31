package com.ibm.rational.rpe.common.utils;

/**
 * Handed in by the caller to configure the connections the engine opens.
 */
public interface IConnectionConfigurator
{
}

package com.ibm.rational.rpe.engine.load.driver;

import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.dataset.DataSource;
import com.ibm.rational.rpe.engine.data.execution.ExecutionToken;
import com.ibm.rational.rpe.engine.data.model.Entity;
import com.ibm.rational.rpe.engine.evaluator.EvaluationContext;
import com.ibm.rational.rpe.engine.load.LoadSession;

/**
 * A load driver reads the instances of a template's data queries from one data source. Calls
 * come in this order: register every execution token, initDriver, prepareDriver, then for each
 * instance hasNext and, when it answers true, getData. The queries nested in a query are asked
 * while their parent's instance is current; level is the recursion depth of the instance asked
 * for (0 if not recursive) and parentLevel that of its parent's instance. reset starts a new pass.
 * Failures are LoadExceptions.
 */
public interface ILoadDriver
{
	/**
	 * @return The features of the data source that the driver scores it by.
	 */
	Feature getDriverFeatures(DataSource dataSource);

	/**
	 * @return How well the driver suits a data source with these features; the best score wins.
	 */
	int getDriverEvaluationScore(Feature driverFeature);

	void register(ExecutionToken executionToken);

	void initDriver(DataSource dataSource);

	void prepareDriver(LoadSession loadSession);

	void prepareDriver(LoadSession loadSession, EvaluationContext context);

	boolean hasNext(String etId, int level, int parentLevel, EvaluationContext evalContext);

	Entity getData(String etId, int level);

	/**
	 * @return What the data source's values are read against (its URI, its folder, the
	 *         credentials), for instance to resolve the images the data names.
	 */
	Feature getContext(String etId);

	void reset();

	void reset(EvaluationContext context);

	void clearCache();

	void abort();

	void cleanUp();
}

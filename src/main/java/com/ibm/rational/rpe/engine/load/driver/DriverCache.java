package com.ibm.rational.rpe.engine.load.driver;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import com.ibm.rational.rpe.common.utils.Pair;
import com.ibm.rational.rpe.engine.data.execution.ExecutionToken;
import com.ibm.rational.rpe.engine.data.model.Entity;
import com.ibm.rational.rpe.engine.load.model.ContextToken;

/**
 * The instances a load driver read before they were asked for. They queue, first in first out,
 * under their parent's context and instance number; the root queue has the parent ("", "", null)
 * and the number "". The cache also knows the instance number each context is at.
 */
public class DriverCache
{
	private Map<List<Object>, LinkedList<Pair<String, Entity>>> entities = new HashMap<List<Object>, LinkedList<Pair<String, Entity>>>();
	private Map<ContextToken, String> currentIndex = new HashMap<ContextToken, String>();

	public void initCache(List<ExecutionToken> executionTokens)
	{
		clear();
	}

	public void setCurrentIndex(ContextToken context, String index)
	{
		currentIndex.put(context, index);
	}

	/**
	 * @return The instance number the context is at, or null if it has none yet.
	 */
	public String getCurrentTokenIndex(ContextToken context)
	{
		return currentIndex.get(context);
	}

	public void addEntity(ContextToken parent, String parentNr, ContextToken child, String childNr, Entity entity)
	{
		queue(parent, parentNr, child).add(new Pair<String, Entity>(childNr, entity));
	}

	/**
	 * Queues the entity before the first queued one that sorts after it.
	 */
	public void addEntitySorted(SortEvaluator sort, ContextToken parent, String parentNr, ContextToken child,
			String childNr, Entity entity)
	{
		ListIterator<Pair<String, Entity>> it = queue(parent, parentNr, child).listIterator();
		while (it.hasNext())
		{
			if (sort.compare(entity, it.next().getSecond()) < 0)
			{
				it.previous();
				break;
			}
		}
		it.add(new Pair<String, Entity>(childNr, entity));
	}

	/**
	 * Takes the next queued instance of the child under the parent's instance; the child's context
	 * is then at that instance's number, so the instances nested in it are found.
	 * @return The entity, or null when none is queued.
	 */
	public Entity getEntity(ContextToken parent, String parentNr, ContextToken child)
	{
		LinkedList<Pair<String, Entity>> queue = entities.get(Arrays.asList(parent, parentNr, child));
		if (parentNr == null || queue == null || queue.isEmpty())
		{
			return null;
		}
		Pair<String, Entity> head = queue.removeFirst();
		currentIndex.put(child, head.getFirst());
		return head.getSecond();
	}

	public void clear()
	{
		entities.clear();
		currentIndex.clear();
	}

	private LinkedList<Pair<String, Entity>> queue(ContextToken parent, String parentNr, ContextToken child)
	{
		// The root has no number of its own in the driver: its queue is always under "".
		String number = new ContextToken("", "", null).equals(parent) ? "" : parentNr;
		return entities.computeIfAbsent(Arrays.asList(parent, number, child), k -> new LinkedList<Pair<String, Entity>>());
	}
}

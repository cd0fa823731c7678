package eu.calrator.coupani.structure;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Filtered {@link PlaceStructure} and {@link LocalityStructure} lists.
 * Observers are notified whenever the lists are replaced.
 */
public class FilteredData extends Observable {

	private List<PlaceStructure> placesList;
	private List<LocalityStructure> localitiesList;

	/**
	 * Stays true until setLists receives a different localities list instance.
	 */
	private boolean justCreated = true;

	public FilteredData(List<LocalityStructure> localitiesList,
			List<PlaceStructure> placesList) {
		this.localitiesList = localitiesList;
		this.placesList = placesList;
	}

	/**
	 * Lists are compared by reference, not content. Passing the same localities list keeps
	 * justCreated, but observers are still notified.
	 */
	public void setLists(List<LocalityStructure> localitiesList,
			List<PlaceStructure> placesList) {
		if (localitiesList != this.localitiesList)
			this.justCreated = false;

		this.localitiesList = localitiesList;
		this.placesList = placesList;

		this.setChanged();
		this.notifyObservers();
	}

	public List<LocalityStructure> getLocalitiesList() {
		return localitiesList;
	}

	public List<PlaceStructure> getPlacesList() {
		return placesList;
	}

	@Override
	public void addObserver(Observer observer) {
		super.addObserver(observer);

		// once the observer is added send him an update, if there was a change
		// after object construction
		if (!this.justCreated)
			observer.update(this, null);
	}

}

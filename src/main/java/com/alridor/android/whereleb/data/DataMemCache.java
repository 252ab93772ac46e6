/*
 * Keeps the app's in-memory copies of fetched data in one object: cinemas, movies, news sources
 * and items, event venues and events, deals, TV channels and programs, regions, categories,
 * bookmarks, owned places, widget items, plus a single gas price record. Each list is wrapped in a
 * DataList that carries a create time and an update flag. Every method that touches a cached entry
 * does so while holding one shared lock, and readers receive DataList.duplicate results through
 * the clone methods. The usual cycle is: save a list, call the matching update...Validity method
 * to set the flag from the entry's age against a Configuration interval, and call isValid to learn
 * whether anything usable is cached. Some entries also have sort methods that reorder the cached
 * list in place, and regions and categories can be seeded from built-in defaults.
 */
package com.alridor.android.whereleb.data;

import android.location.Address;

import com.alridor.android.whereleb.Configuration;
import com.alridor.android.whereleb.views.ChannelView;
import com.alridor.android.whereleb.views.CinemaView;
import com.alridor.android.whereleb.views.PlaceView;
import com.alridor.android.whereleb.views.ProgramView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class DataMemCache {
	
	/**
	 * This single lock guards every field below. Methods such as sortFavChannelsPrograms and
	 * refreshFavoriteChannels call an isValid method while already holding it, which works because
	 * Java monitors are reentrant.
	 */
	private Object memCacheLock = new Object();
	/**
	 * Each entry stays null until its first save; the isValid methods treat null as nothing cached
	 * and the clone methods then return null.
	 */
	private DataList cinemas=null;
	private DataList movies=null;
	private DataList newsSources=null;
	private DataList newsItems=null;
	private DataList eventVenues=null;
	private DataList allEvents=null;
	private DataList allDeals=null;
	private DataList myDeals=null;
	/**
	 * A single record rather than a list, so it has its own save, validity and clone methods
	 * instead of going through DataList.
	 */
	private GasObject gasObject=null;
	private DataList allTVChannels=null;
	private DataList favChannelsPrograms=null;
	private DataList regions=null;
	private DataList categories=null;
	private DataList myBookmarks=null;
	private DataList myOwnedPlaces=null;
	
	private DataList widgetItems=null;
	
	public DataMemCache(){
		
	}
	
	/**
	 * Stores the given object itself, stamps it with createTime and sets its update flag at once.
	 * The flag is true only when more than Configuration.CACHEINTERVAL ms have passed since
	 * createTime. For example, with an interval of 60000 and a createTime 90000 ms in the past,
	 * 90000 > 60000 gives true; at exactly 60000 it stays false because the test is strict. gasObj
	 * must be non-null, since it is dereferenced straight away.
	 */
	void saveGasObject(GasObject gasObj, long createTime){
		synchronized (memCacheLock){
			gasObject = gasObj;
			gasObject.setCreateTime(createTime);
			gasObject.setUpdate((new Date().getTime() - gasObject.getCreateTime())>Configuration.CACHEINTERVAL?true:false);
		}
	}
	
	/**
	 * Applies the same age rule as saveGasObject against the current clock and does nothing when
	 * no record is cached.
	 */
	void updateGasObject(){
		synchronized (memCacheLock) {
			if (gasObject != null)
				gasObject.setUpdate((new Date().getTime() - gasObject.getCreateTime())>Configuration.CACHEINTERVAL?true:false);
		}
	}
	
	/**
	 * Only checks presence: there is no emptiness test, and a record flagged for update still
	 * counts as valid.
	 */
	boolean isValidGasObject(){
		synchronized (memCacheLock) {
			return gasObject!=null?true:false;
		}
	}
	
	/**
	 * Copies the record field by field while holding the lock, so the caller gets a consistent
	 * snapshot that later saves or flag changes do not touch. Returns null when nothing is cached.
	 * Any field added to GasObject must also be copied here, or the clones will lack it.
	 */
	GasObject cloneGasObject(){
		GasObject cloneObj=null;
		synchronized (memCacheLock) {
			if (gasObject!=null){
				cloneObj = new GasObject();
				cloneObj.setCreateTime(gasObject.getCreateTime());
				cloneObj.setLocalHeatingOilPrice(gasObject.getLocalHeatingOilPrice());
				cloneObj.setLocalOctane95Price(gasObject.getLocalOctane95Price());
				cloneObj.setLocalOctane98Price(gasObject.getLocalOctane98Price());
				cloneObj.setPriceChangeValue(gasObject.getPriceChangeValue());
				cloneObj.setPriceDate(gasObject.getPriceDate());
				cloneObj.setPriceDirection(gasObject.getPriceDirection());
				cloneObj.setUpdate(gasObject.shouldUpdate());
			}
		}
		return cloneObj;
	}
	
	/**
	 * Creates the DataList on the first save and afterwards reuses it, replacing the list, flag
	 * and create time. The other save methods follow the same pattern. The update argument is
	 * stored as given and is not checked against createTime until updateMemMoviesValidity runs.
	 */
	void saveMovies(ArrayList<?> list, long createTime, boolean update){
		synchronized (memCacheLock){
			if (movies == null)
				movies = new DataList(list, createTime, update);
			else{
				movies.setList(list);
				movies.setUpdate(update);
				movies.setCreateTime(createTime);
			}
		}
	}
	
	/**
	 * A null entry, a null list and an empty list are all invalid, so true means at least one
	 * movie is cached.
	 */
	boolean isValidMovies(){
		synchronized (memCacheLock){
			if ((movies == null)||(movies.getList()==null)||(movies.getList().size()==0))
				return false;
			else
				return true;
		}
	}
	
	/**
	 * Sets the flag when the entry is older than Configuration.CACHEINTERVAL, measured from its
	 * stored create time; the list itself is kept either way.
	 */
	void updateMemMoviesValidity(){
		synchronized (memCacheLock){
			if (movies != null)
				movies.setUpdate((new Date().getTime() - movies.getCreateTime())>Configuration.CACHEINTERVAL?true:false);
		}
	}
	
	/**
	 * Duplicates the entry under the lock so the copy cannot interleave with a save; returns null
	 * when nothing is cached.
	 */
	DataList cloneMovies(){
		DataList cloneObj = null;
		synchronized (memCacheLock){
			if (movies != null){
				cloneObj = movies.duplicate();
			}
		}
		return cloneObj;
	}
	
	void saveFavChannelsPrograms(ArrayList<?> list, long createTime, boolean update){
		synchronized (memCacheLock){
			if (favChannelsPrograms == null)
				favChannelsPrograms = new DataList(list, createTime, update);
			else{
				favChannelsPrograms.setList(list);
				favChannelsPrograms.setUpdate(update);
				favChannelsPrograms.setCreateTime(createTime);
			}
		}
	}
	
	boolean isValidFavChannelsPrograms(){
		synchronized (memCacheLock){
			if ((favChannelsPrograms == null)||(favChannelsPrograms.getList()==null)||(favChannelsPrograms.getList().size()==0))
				return false;
			else
				return true;
		}
	}
	
	/**
	 * Program entries are aged against Configuration.TVCHANNELSCACHEINTERVAL rather than the
	 * general cache interval.
	 */
	void updateMemFavChannelsProgramsValidity(){
		synchronized (memCacheLock){
			if (favChannelsPrograms != null)
				favChannelsPrograms.setUpdate((new Date().getTime() - favChannelsPrograms.getCreateTime())>Configuration.TVCHANNELSCACHEINTERVAL?true:false);
		}
	}
	
	DataList cloneFavChannelsPrograms(){
		DataList cloneObj = null;
		synchronized (memCacheLock){
			if (favChannelsPrograms != null){
				cloneObj = favChannelsPrograms.duplicate();
			}
		}
		return cloneObj;
	}
	
	/**
	 * Sorts the cached list in place and expects every element to be a ProgramView, or the
	 * comparator fails with ClassCastException. An empty or missing list is left alone because the
	 * validity check fails.
	 */
	void sortFavChannelsPrograms(){
		synchronized (memCacheLock){
			if (isValidFavChannelsPrograms()){
				// group by channel, then order by start time
				Collections.sort((ArrayList<ProgramView>)favChannelsPrograms.getList(),new Comparator<ProgramView>() {
			        @Override
			        public int compare(ProgramView item1, ProgramView item2) {
			        	// Example: (channel 5, start 200), (channel 2, start 300) and (channel 5,
			        	// start 100) sort to (2,300), (5,100), (5,200). Comparing through
			        	// Long.valueOf and Integer.valueOf avoids the overflow that subtracting
			        	// the values could cause.
			        	if (item1.getItemID()==item2.getItemID())
			        		return Long.valueOf(item1.getUnixStartTime()).compareTo(item2.getUnixStartTime());
			        	else
			        		return Integer.valueOf(item1.getItemID()).compareTo(item2.getItemID());
			        }
				});
			}
		}
	}
	
	/**
	 * Channels are stored like the other lists; the on flags are set afterwards by
	 * refreshFavoriteChannels.
	 */
	void saveAllTVChannels(ArrayList<?> list, long createTime, boolean update){
		synchronized (memCacheLock){
			if (allTVChannels == null)
				allTVChannels = new DataList(list, createTime, update);
			else{
				allTVChannels.setList(list);
				allTVChannels.setUpdate(update);
				allTVChannels.setCreateTime(createTime);
			}
		}
	}
	
	boolean isValidAllTVChannels(){
		synchronized (memCacheLock){
			if ((allTVChannels == null)||(allTVChannels.getList()==null)||(allTVChannels.getList().size()==0))
				return false;
			else
				return true;
		}
	}
	
	/**
	 * Unlike the favourites sort, this runs on an empty list too, and it assumes every element is
	 * a ChannelView with a non-null title.
	 */
	void sortAllTVChannels(){
		synchronized (memCacheLock){
			if (allTVChannels!=null){
				if (allTVChannels.getList()!=null){
					// channels that are on come first, each group ordered by title
					Collections.sort((ArrayList<ChannelView>)allTVChannels.getList(),new Comparator<ChannelView>() {
				        @Override
				        public int compare(ChannelView item1, ChannelView item2) {
				        	// Example: on "bbc", off "Arte" and on "Alpha" sort to Alpha, bbc,
				        	// Arte, because compareToIgnoreCase ignores letter case within each
				        	// group.
				        	if ((item1.getIsOn()==true) && (item2.getIsOn()==true))
				        		return item1.getTitle().compareToIgnoreCase(item2.getTitle());
				        	else if (item1.getIsOn()==true)
				        		return -1;
				        	else if (item2.getIsOn()==true)
				        		return 1;
				        	else
				        		return item1.getTitle().compareToIgnoreCase(item2.getTitle());
				        }
					});
				}
			}
		}
	}
	
	/**
	 * Sets each cached channel's on flag from favIDs, a string of ids wrapped in pipes. Each
	 * channel id is wrapped the same way, so one id cannot match inside another. For example,
	 * favIDs "|3|17|" turns on channel 17 ("|17|" is found) and leaves channel 1 off, because
	 * "|1|" is not a substring. A null favIDs turns every channel off, and without a valid cached
	 * list nothing changes.
	 */
	void refreshFavoriteChannels(String favIDs){
		synchronized (memCacheLock){
			if (isValidAllTVChannels()){
				ArrayList<ChannelView> channels = (ArrayList<ChannelView>) allTVChannels.getList();
				String chanID=null;
				for(ChannelView chnl:channels){
					// The flags change on the cached objects themselves, so calling
					// sortAllTVChannels afterwards brings these favourites to the front.
					chanID="|"+chnl.getItemID()+"|";
					if ((favIDs!=null)&&(favIDs.contains(chanID)))
						chnl.setIsOn(true);
					else
						chnl.setIsOn(false);
				}
			}
		}
	}
	
	/**
	 * Uses the same TV interval as the favourite programs entry.
	 */
	void updateMemAllTVChannelsValidity(){
		synchronized (memCacheLock){
			if (allTVChannels != null)
				allTVChannels.setUpdate((new Date().getTime() - allTVChannels.getCreateTime())>Configuration.TVCHANNELSCACHEINTERVAL?true:false);
		}
	}
	
	DataList cloneAllTVChannels(){
		DataList cloneObj = null;
		synchronized (memCacheLock){
			if (allTVChannels != null){
				cloneObj = allTVChannels.duplicate();
			}
		}
		return cloneObj;
	}
	
	/**
	 * Cinemas are later reordered by sortCinemas, so the saved order lasts only until that call.
	 */
	void saveCinemas(ArrayList<?> list, long createTime, boolean update){
		synchronized (memCacheLock){
			if (cinemas == null)
				cinemas = new DataList(list, createTime, update);
			else{
				cinemas.setList(list);
				cinemas.setUpdate(update);
				cinemas.setCreateTime(createTime);
			}
		}
	}
	
	DataList cloneCinemas(){
		DataList cloneObj = null;
		synchronized (memCacheLock){
			if (cinemas != null){
				cloneObj = cinemas.duplicate();
			}
		}
		return cloneObj;
	}
	
	/**
	 * For each cached cinema, computes the distance from the address's latitude and longitude,
	 * then orders the list nearest first with Double.compare. The distances must be computed
	 * before sorting, because the comparator only reads getDistance. address must be non-null and
	 * the list must hold only CinemaView objects.
	 */
	void sortCinemas(Address address){
		synchronized (memCacheLock){
			if (cinemas!=null){
				if (cinemas.getList()!=null){
					for(CinemaView cView:(ArrayList<CinemaView>)cinemas.getList()){
						cView.computeDistance(address.getLatitude(), address.getLongitude());
					}
					Collections.sort((ArrayList<CinemaView>)cinemas.getList(),new Comparator<CinemaView>() {
				        @Override
				        public int compare(CinemaView item1, CinemaView item2) {
				        	return Double.compare(item1.getDistance(), item2.getDistance());
				        }
					});
				}
			}
		}
	}
	
	void updateMemCinemasValidity(){
		synchronized (memCacheLock){
			if (cinemas != null)
				cinemas.setUpdate((new Date().getTime() - cinemas.getCreateTime())>Configuration.CACHEINTERVAL?true:false);
		}
	}
	
	/**
	 * An empty cinema list counts as invalid, the same as a missing one.
	 */
	boolean isValidCinemas(){
		synchronized (memCacheLock){
			if ((cinemas == null)||(cinemas.getList()==null)||(cinemas.getList().size()==0))
				return false;
			else
				return true;
		}
	}
	
	void saveNewsSources(ArrayList<?> list, long createTime, boolean update){
		synchronized (memCacheLock){
			if (newsSources == null)
				newsSources = new DataList(list, createTime, update);
			else{
				newsSources.setList(list);
				newsSources.setUpdate(update);
				newsSources.setCreateTime(createTime);
			}
		}
	}
	
	DataList cloneNewsSources(){
		DataList cloneObj = null;
		synchronized (memCacheLock){
			if (newsSources != null){
				cloneObj = newsSources.duplicate();
			}
		}
		return cloneObj;
	}
	
	/**
	 * Returns -1 when no news sources entry exists, which tells callers there is no stored time.
	 */
	long getNewsSourcesCreateTime(){
		long createTime=-1;
		synchronized (memCacheLock){
			if (newsSources != null)
				createTime=newsSources.getCreateTime();
		}
		return createTime;
	}
	
	/**
	 * Returns true when nothing is cached, so a missing entry reads as needing a fetch. Otherwise
	 * it returns the stored flag without recomputing it, so a current answer needs
	 * updateMemNewsSourcesValidity first.
	 */
	boolean shouldNewsSourcesUpdate(){
		boolean update=true;
		synchronized (memCacheLock){
			if (newsSources != null)
				update = newsSources.shouldUpdate();
		}
		return update;
	}
	
	/**
	 * News entries are aged against Configuration.NEWSCACHEINTERVAL.
	 */
	void updateMemNewsSourcesValidity(){
		synchronized (memCacheLock){
			if (newsSources != null)
				newsSources.setUpdate((new Date().getTime() - newsSources.getCreateTime())>Configuration.NEWSCACHEINTERVAL?true:false);
		}
	}
	
	boolean isValidNewsSources(){
		synchronized (memCacheLock){
			if ((newsSources == null)||(newsSources.getList()==null)||(newsSources.getList().size()==0))
				return false;
			else 
				return true;
		}
	}
	
	DataList cloneNewsItems(){
		DataList cloneObj = null;
		synchronized (memCacheLock){
			if (newsItems != null){
				cloneObj = newsItems.duplicate();
			}
		}
		return cloneObj;
	}
	
	/**
	 * Copies the news sources' create time onto the news items before testing their age, so items
	 * expire together with their sources. When no sources entry exists, the items keep their old
	 * time and flag.
	 */
	void updateMemNewsItemsValidity(){
		synchronized (memCacheLock){
			if (newsItems!=null){
				if (newsSources!=null){
					newsItems.setCreateTime(newsSources.getCreateTime());
					newsItems.setUpdate((new Date().getTime() - newsItems.getCreateTime())>Configuration.NEWSCACHEINTERVAL?true:false);
				}
			}
		}
	}
	
	boolean isValidNewsItems(){
		synchronized (memCacheLock){
			if ((newsItems == null)||(newsItems.getList()==null)||(newsItems.getList().size()==0))
				return false;
			else 
				return true;
		}
	}
	
	/**
	 * Unlike saveNewsItems, this keeps the existing create time: createTime is used only when the
	 * entry is first created, so replacing the items does not reset their age.
	 */
	void updateNewsItems(ArrayList<?> list, long createTime, boolean update){
		synchronized (memCacheLock){
			if (newsItems == null)
				newsItems = new DataList(list, createTime, update);
			else{
				newsItems.setList(list);
				newsItems.setUpdate(update);
			}
		}
	}
	
	void saveNewsItems(ArrayList<?> list, long createTime, boolean update){
		synchronized (memCacheLock){
			if (newsItems == null)
				newsItems = new DataList(list, createTime, update);
			else{
				newsItems.setList(list);
				newsItems.setUpdate(update);
				newsItems.setCreateTime(createTime);
			}
		}
	}
	
	/**
	 * Regions can come from a fetch or from getDefaultRegions; both go through this method.
	 */
	void saveRegions(ArrayList<?> list, long createTime, boolean update){
		synchronized (memCacheLock){
			if (regions == null)
				regions = new DataList(list, createTime, update);
			else{
				regions.setList(list);
				regions.setUpdate(update);
				regions.setCreateTime(createTime);
			}
		}
	}
	
	boolean isValidRegions(){
		synchronized (memCacheLock){
			if ((regions == null)||(regions.getList()==null)||(regions.getList().size()==0))
				return false;
			else
				return true;
		}
	}
	
	/**
	 * Regions and categories are both aged against Configuration.SEARCHLISTCACHEINTERVAL.
	 */
	void updateMemRegionsValidity(){
		synchronized (memCacheLock){
			if (regions != null)
				regions.setUpdate((new Date().getTime() - regions.getCreateTime())>Configuration.SEARCHLISTCACHEINTERVAL?true:false);
		}
	}
	
	/**
	 * Returns true when nothing is cached; otherwise returns the stored flag as last computed.
	 */
	boolean shouldRegionsUpdate(){
		boolean update = true;
		synchronized (memCacheLock){
			if (regions != null)
				update = regions.shouldUpdate();
		}
		return update;
	}
	
	/**
	 * After this call isValidRegions is false and shouldRegionsUpdate is true until the next save.
	 */
	void resetRegions(){
		synchronized (memCacheLock){
			regions = null;
		}
	}
	
	DataList cloneRegions(){
		DataList cloneObj = null;
		synchronized (memCacheLock){
			if (regions != null){
				cloneObj = regions.duplicate();
			}
		}
		return cloneObj;
	}
	
	/**
	 * Builds the built-in region list, replaces any cached regions with it, and returns a clone of
	 * the new entry. The list is saved with the current time and update true, so the defaults stay
	 * flagged for refresh until a save with update false replaces them.
	 */
	DataList getDefaultRegions(){
		ArrayList<Region> list = new ArrayList<Region>();
		Region region=null;
		// The two entries with negative ids come first in the stored order; only id -1 gets
		// setGoOutEnabled(0).
		region = new Region(-1, "Current Location", -1);
		region.setGoOutEnabled(0);
		list.add(region);
		region = new Region(-2, "Lebanon", -2);
		list.add(region);
		
		// Each named area takes an id, a name, four numeric values and usually a pipe-separated
		// set of match strings. The order of the adds is the order that is stored, since this list
		// is not sorted.
		region = new Region(561, "Achrafieh", 33.8871f, 35.5203f, 1.0f, 0);
		region.setPattern("achraf|ashraf|2achraf|2ashraf|achraph|ashraph");
		list.add(region);
		region = new Region(27, "Aley", 33.8475f, 35.8978f, 2.5f, 1);
		region.setPattern("3ala|3ale|ala");
		list.add(region);
		region = new Region(485, "Antelias", 33.9131f, 35.5857f, 1.5f, 2);
		region.setPattern("antil|antel|entel|entil");
		list.add(region);
		region = new Region(167, "Batroun", 34.2547f, 35.6596f, 2.0f, 3);
		region.setPattern("batro|battr");
		list.add(region);
		region = new Region(864, "Beirut", 33.88524f, 35.501102f, 3.7f, 4);
		region.setPattern("bayrut|beyrouth");
		list.add(region);
		region = new Region(862, "Bliss Street", 33.8987f, 35.4781f, 0.75f, 5);
		region.setPattern("blee|bli");
		list.add(region);
		region = new Region(497, "Broummana", 33.8836f, 35.6311f, 3.0f, 6);
		region.setPattern("brou|broo");
		list.add(region);
		region = new Region(502, "Dbayeh", 33.9407f, 35.5912f, 2.5f, 7);
		region.setPattern("dbay|dbai");
		list.add(region);
		region = new Region(564, "Downtown Beirut", 33.89872f, 35.50135f, 0.8f, 8);
		region.setPattern("bcd|beirut|central|centre|dt");
		list.add(region);
		region = new Region(841, "Gemmayze", 33.8945f, 35.5094f, 0.75f, 9);
		region.setPattern("gema|jema|gemma|jemma");
		list.add(region);
		region = new Region(565, "Hamra", 33.8963f, 35.4837f, 1.2f, 10);
		region.setPattern("7amra");
		list.add(region);
		region = new Region(331, "Jbeil", 34.1215f, 35.6479f, 2.5f, 11);
		region.setPattern("gbeil|gbayl|gbail|jbeyl|jbail|jbayl|bybl|bibl");
		list.add(region);
		region = new Region(406, "Jounieh", 33.9931f, 35.6396f, 3.0f, 12);
		region.setPattern("joun|joon|goon|goun");
		list.add(region);
		region = new Region(842, "Kaslik", 33.9834f, 35.6181f, 2.0f, 13);
		region.setPattern("casl|cassl|kassl");
		list.add(region);
		region = new Region(845, "Manara", 33.897f, 35.4709f, 1.0f, 14);
		region.setPattern("manna");
		list.add(region);
		region = new Region(567, "Mar Mkhayel", 33.9011f, 35.5223f, 0.75f, 15);
		region.setPattern("mar m|saint m|st m|");
		list.add(region);
		region = new Region(863, "Monot", 33.889f, 35.5085f, 0.55f, 16);
		region.setPattern("maunot|maunaut");
		list.add(region);
		region = new Region(673, "Saida", 33.5624f, 35.3734f, 4.0f, 17);
		region.setPattern("sayd|said");
		list.add(region);
		region = new Region(735, "Sour", 33.2711f, 35.2032f, 3.0f, 18);
		region.setPattern("soor|tyr");
		list.add(region);
		region = new Region(840, "Sodeco", 33.8837f, 35.5105f, 0.75f, 19);
		region.setPattern("sodeco|sodico|sodeko|sodiko");
		list.add(region);
		region = new Region(683, "Tripoli", 34.4379f, 35.8312f, 3.0f, 20);
		region.setPattern("trabl");
		list.add(region);
		region = new Region(835, "Verdun", 33.8855f, 35.4835f, 1.0f, 21);
		list.add(region);
		region = new Region(797, "Zahle", 33.8475f, 35.8978f, 3.5f, 22);
		region.setPattern("za7le");
		list.add(region);
		// Storing through saveRegions takes the lock; the method then returns cloneRegions rather
		// than the local list.
		saveRegions(list, new Date().getTime(), true);
		return cloneRegions();
	}
	
	/**
	 * Categories can come from a fetch or from getDefaultCategories; both go through this method.
	 */
	void saveCategories(ArrayList<?> list, long createTime, boolean update){
		synchronized (memCacheLock){
			if (categories == null)
				categories = new DataList(list, createTime, update);
			else{
				categories.setList(list);
				categories.setUpdate(update);
				categories.setCreateTime(createTime);
			}
		}
	}
	
	boolean isValidCategories(){
		synchronized (memCacheLock){
			if ((categories == null)||(categories.getList()==null)||(categories.getList().size()==0))
				return false;
			else
				return true;
		}
	}
	
	void updateMemCategoriesValidity(){
		synchronized (memCacheLock){
			if (categories != null)
				categories.setUpdate((new Date().getTime() - categories.getCreateTime())>Configuration.SEARCHLISTCACHEINTERVAL?true:false);
		}
	}
	
	boolean shouldCategoriesUpdate(){
		boolean update = true;
		synchronized (memCacheLock){
			if (categories != null)
				update = categories.shouldUpdate();
		}
		return update;
	}
	
	/**
	 * Drops the entry, so shouldCategoriesUpdate returns true until the next save.
	 */
	void resetCategories(){
		synchronized (memCacheLock){
			categories = null;
		}
	}
	
	DataList cloneCategories(){
		DataList cloneObj = null;
		synchronized (memCacheLock){
			if (categories != null){
				cloneObj = categories.duplicate();
			}
		}
		return cloneObj;
	}
	
	/**
	 * Builds the built-in category list, sorts it by name, replaces the cached categories, and
	 * returns a clone of the new entry. Like the region defaults, it is saved with the current
	 * time and update true. The order of the adds below does not matter because of the sort.
	 */
	DataList getDefaultCategories(){
		ArrayList<Category> list = new ArrayList<Category>();
		Category category=null;
		category = new Category(0, "All", "Everything", -1,-1);
		// An empty pattern is set for id 0, unlike entries such as Diners that get no setPattern
		// call.
		category.setPattern("");
		list.add(category);
		category = new Category(1, "Restaurants", "Restaurants", 1, 0);
		category.setPattern("resto");
		list.add(category);
		category = new Category(43, "Restaurants: Steakhouses", "Steakhouses", 0, 15);
		category.setPattern("steak|meat|stake|viande");
		list.add(category);
		category = new Category(42, "Restaurants: Spanish", "Spanish restaurants", 0, 14);
		category.setPattern("resto|espagn|spani");
		list.add(category);
		category = new Category(41, "Restaurants: Seafood", "Seafood restaurants", 0, 13);
		category.setPattern("seefood|restaurants|resto");
		list.add(category);
		category = new Category(39, "Restaurants: Pizza", "Pizza Restaurants", 0, 12);
		category.setPattern("ital|resto|restaurant");
		list.add(category);
		category = new Category(37, "Restaurants: Mexican", "Mexican restaurants", 0, 11);
		category.setPattern("mexic|meqsic|resto");
		list.add(category);
		category = new Category(36, "Restaurants: Lebanese", "Lebanese restaurants", 0, 10);
		category.setPattern("leban|lebanon|resto");
		list.add(category);
		category = new Category(35, "Restaurants: Japanese", "Japanese restaurants", 0, 9);
		category.setPattern("resto|sushi|sashimi|jap");
		list.add(category);
		category = new Category(34, "Restaurants: Italian", "Italian restaurants", 0, 8);
		category.setPattern("ital|resto|pasta|pizza");
		list.add(category);
		category = new Category(33, "Restaurants: Indian", "Indian restaurants", 0, 6);
		category.setPattern("india|resto");
		list.add(category);
		category = new Category(31, "Restaurants: French", "French restaurants", 0, 5);
		category.setPattern("franc|resto");
		list.add(category);
		category = new Category(30, "Restaurants: Diners", "Diners", 0, 4);
		list.add(category);
		category = new Category(27, "Restaurants: Chinese", "Chinese restaurants", 0, 3);
		category.setPattern("noodles|rice|chin|resto");
		list.add(category);
		category = new Category(26, "Restaurants: Burgers", "Burger restaurants", 0, 2);
		category.setPattern("ham|resto|berger|americ");
		list.add(category);
		category = new Category(23, "Restaurants: International", "International restaurants", 0, 7);
		category.setPattern("fusion|intern|resto|restaurant");
		list.add(category);
		category = new Category(26, "Restaurants: American", "American restaurants", 0, 1);
		category.setPattern("americ|burger|berger|resto|fries");
		list.add(category);
		category = new Category(3, "Pubs & Nightlife", "Pubs & nightlife", 1, 17);
		category.setPattern("night|club|bar");
		list.add(category);
		category = new Category(84, "Coffee Shops", "Coffee shops", 1, 16);
		category.setPattern("cafe|caffe");
		list.add(category);
		category = new Category(9, "Sports & Youth", "Sports & youth", 1, 25);
		category.setPattern("gym|body|tennis|foot|ball|basket|camp");
		list.add(category);
		category = new Category(8, "Beauty & Spas", "Beauty & spas", 1, 24);
		category.setPattern("massage|nail");
		list.add(category);
		category = new Category(151, "Hospitals", "Hospitals", 1, 23);
		category.setPattern("hopita");
		list.add(category);
		category = new Category(2, "Shopping", "Shopping places", 1, 22);
		category.setPattern("shoping");
		list.add(category);
		category = new Category(60, "Fashion & Clothing", "Fashion & clothing", 1, 21);
		category.setPattern("clothes|habit|shoes|bags|dress|shirt|jeans|jacket");
		list.add(category);
		category = new Category(103, "Hotels & Resorts", "Hotels & resorts", 1, 18);
		category.setPattern("motel");
		list.add(category);
		category = new Category(131, "Kids Playgrounds", "Kids playgrounds", 1, 20);
		category.setPattern("play");
		list.add(category);
		category = new Category(136, "Beaches & Swimming Pools", "Beaches & pools", 1, 19);
		category.setPattern("plage|piscin");
		list.add(category);
		// The comparison uses String.compareTo, which is case-sensitive: "Bar" sorts before
		// "apple" because 'B' (66) is below 'a' (97). Collections.sort is stable, so names that
		// compare equal keep their add order.
		Collections.sort(list,new Comparator<Category>() {
	        @Override
	        public int compare(Category item1, Category item2) {
	        	int result=0;
	        	// Any exception during a comparison, such as a null name, makes that pair compare
	        	// as equal instead of aborting the whole sort.
	        	try{
	        		result=item1.getName().compareTo(item2.getName());
	        	}catch(Exception ex){
	        		
	        	}
	        	return result;
	        }
		});
		saveCategories(list, new Date().getTime(), true);
		return cloneCategories();
	}
	
	/**
	 * Event venues anchor the events entry: updateMemAllEventsValidity takes its create time from
	 * here.
	 */
	void saveEventVenues(ArrayList<?> list, long createTime, boolean update){
		synchronized (memCacheLock){
			if (eventVenues == null)
				eventVenues = new DataList(list, createTime, update);
			else{
				eventVenues.setList(list);
				eventVenues.setUpdate(update);
				eventVenues.setCreateTime(createTime);
			}
		}
	}
	
	DataList cloneEventVenues(){
		DataList cloneObj = null;
		synchronized (memCacheLock){
			if (eventVenues != null){
				cloneObj = eventVenues.duplicate();
			}
		}
		return cloneObj;
	}
	
	/**
	 * Works like sortCinemas, but on PlaceView items: distances from the address are computed
	 * first, then the list is ordered nearest first. address must be non-null.
	 */
	void sortEventVenues(Address address){
		synchronized (memCacheLock){
			if (eventVenues!=null){
				if (eventVenues.getList()!=null){
					for(PlaceView cView:(ArrayList<PlaceView>)eventVenues.getList()){
						cView.computeDistance(address.getLatitude(), address.getLongitude());
					}
					Collections.sort((ArrayList<PlaceView>)eventVenues.getList(),new Comparator<PlaceView>() {
				        @Override
				        public int compare(PlaceView item1, PlaceView item2) {
				        	return Double.compare(item1.getDistance(), item2.getDistance());
				        }
					});
				}
			}
		}
	}
	
	void updateMemEventVenuesValidity(){
		synchronized (memCacheLock){
			if (eventVenues != null)
				eventVenues.setUpdate((new Date().getTime() - eventVenues.getCreateTime())>Configuration.CACHEINTERVAL?true:false);
		}
	}
	
	/**
	 * An empty venue list counts as invalid.
	 */
	boolean isValidEventVenues(){
		synchronized (memCacheLock){
			if ((eventVenues == null)||(eventVenues.getList()==null)||(eventVenues.getList().size()==0))
				return false;
			else 
				return true;
		}
	}
	
	/**
	 * Returns -1 when no venues entry exists.
	 */
	long getEventVenuesCreateTime(){
		long createTime=-1;
		synchronized (memCacheLock){
			if (eventVenues != null)
				createTime=eventVenues.getCreateTime();
		}
		return createTime;
	}

	/**
	 * Returns true when nothing is cached; otherwise returns the stored flag without recomputing
	 * it.
	 */
	boolean shouldEventVenuesUpdate(){
		boolean update=true;
		synchronized (memCacheLock){
			if (eventVenues != null)
				update = eventVenues.shouldUpdate();
		}
		return update;
	}
	
	boolean isValidAllEvents(){
		synchronized (memCacheLock){
			if ((allEvents == null)||(allEvents.getList()==null)||(allEvents.getList().size()==0))
				return false;
			else 
				return true;
		}
	}
	
	/**
	 * Events take the venues' create time before their age is tested, so both expire together
	 * under Configuration.CACHEINTERVAL. Without a venues entry, nothing changes.
	 */
	void updateMemAllEventsValidity(){
		synchronized (memCacheLock){
			if (allEvents!=null){
				if (eventVenues!=null){
					allEvents.setCreateTime(eventVenues.getCreateTime());
					allEvents.setUpdate((new Date().getTime() - allEvents.getCreateTime())>Configuration.CACHEINTERVAL?true:false);
				}
			}
		}
	}
	
	DataList cloneAllEvents(){
		DataList cloneObj = null;
		synchronized (memCacheLock){
			if (allEvents != null){
				cloneObj = allEvents.duplicate();
			}
		}
		return cloneObj;
	}
	
	void saveAllEvents(ArrayList<?> list, long createTime, boolean update){
		synchronized (memCacheLock){
			if (allEvents == null)
				allEvents = new DataList(list, createTime, update);
			else{
				allEvents.setList(list);
				allEvents.setUpdate(update);
				allEvents.setCreateTime(createTime);
			}
		}
	}
	
	/**
	 * On the first save the entry gets create time 0, and later saves change only the list and the
	 * flag, so the create time stays 0. No validity method recomputes this flag.
	 */
	void saveBookmarks(ArrayList<?> list, boolean update){
		synchronized (memCacheLock){
			if (myBookmarks == null)
				myBookmarks = new DataList(list, 0, update);
			else{
				myBookmarks.setList(list);
				myBookmarks.setUpdate(update);
			}
		}
	}
	
	DataList cloneBookmarks(){
		DataList cloneObj = null;
		synchronized (memCacheLock){
			if (myBookmarks != null)
				cloneObj = myBookmarks.duplicate();
		}
		return cloneObj;
	}
	
	/**
	 * Orders by title with case-sensitive compareTo. The sort is stable, so equal titles keep
	 * their saved order. Every title must be non-null.
	 */
	void sortBookmarks(){
		synchronized (memCacheLock){
			if (myBookmarks!=null){
				if (myBookmarks.getList()!=null){
					Collections.sort((ArrayList<PlaceView>)myBookmarks.getList(),new Comparator<PlaceView>() {
				        @Override
				        public int compare(PlaceView item1, PlaceView item2) {
				        	return item1.getTitle().compareTo(item2.getTitle());
				        }
					});
				}
			}
		}
	}
	
	/**
	 * Only a null entry or a null list is invalid, so an empty bookmarks list still counts as a
	 * usable cached answer, unlike movies or cinemas.
	 */
	boolean isValidBookmarks(){
		synchronized (memCacheLock){
			if ((myBookmarks==null) || (myBookmarks.getList()==null))
				return false;
			else
				return true;
		}
	}
	
	/**
	 * Empties the cached list object before dropping the entry, so any other holder of that same
	 * list object also sees it empty. Does nothing when no entry exists.
	 */
	void resetBookmarks(){
		synchronized (memCacheLock){
			if (myBookmarks!=null){
				myBookmarks.getList().clear();
				myBookmarks = null;
			}
		}
	}
	
	/**
	 * Follows the bookmarks pattern: the create time is fixed at 0 on creation, and only the list
	 * and flag change afterwards.
	 */
	void saveOwnedPlaces(ArrayList<?> list, boolean update){
		synchronized (memCacheLock){
			if (myOwnedPlaces == null)
				myOwnedPlaces = new DataList(list, 0, update);
			else{
				myOwnedPlaces.setList(list);
				myOwnedPlaces.setUpdate(update);
			}
		}
	}
	
	DataList cloneOwnedPlaces(){
		DataList cloneObj = null;
		synchronized (memCacheLock){
			if (myOwnedPlaces != null)
				cloneObj = myOwnedPlaces.duplicate();
		}
		return cloneObj;
	}
	
	/**
	 * Same title ordering as sortBookmarks: case-sensitive, stable, and titles must be non-null.
	 */
	void sortOwnedPlaces(){
		synchronized (memCacheLock){
			if (myOwnedPlaces!=null){
				if (myOwnedPlaces.getList()!=null){
					Collections.sort((ArrayList<PlaceView>)myOwnedPlaces.getList(),new Comparator<PlaceView>() {
				        @Override
				        public int compare(PlaceView item1, PlaceView item2) {
				        	return item1.getTitle().compareTo(item2.getTitle());
				        }
					});
				}
			}
		}
	}
	
	/**
	 * An empty owned-places list is valid; only a null entry or a null list fails.
	 */
	boolean isValidOwnedPlaces(){
		synchronized (memCacheLock){
			if ((myOwnedPlaces==null) || (myOwnedPlaces.getList()==null))
				return false;
			else
				return true;
		}
	}
	
	/**
	 * Clears the shared list object before dropping the entry, as resetBookmarks does.
	 */
	void resetOwnedPlaces(){
		synchronized (memCacheLock){
			if (myOwnedPlaces!=null){
				myOwnedPlaces.getList().clear();
				myOwnedPlaces = null;
			}
		}
	}
	
	/**
	 * All deals need a non-empty list to be valid, whereas isValidMyDeals also accepts an empty
	 * one.
	 */
	boolean isValidDeals(){
		synchronized (memCacheLock){
			if ((allDeals == null)||(allDeals.getList()==null)||(allDeals.getList().size()==0))
				return false;
			else 
				return true;
		}
	}
	
	void saveDeals(ArrayList<?> list, long createTime, boolean update){
		synchronized (memCacheLock){
			if (allDeals == null){
				allDeals = new DataList(list, createTime, update);
			}
			else{
				allDeals.setList(list);
				allDeals.setUpdate(update);
				allDeals.setCreateTime(createTime);
			}
		}
	}
	
	/**
	 * Deals and the user's own deals are both aged against Configuration.CACHEINTERVAL.
	 */
	void updateMemDealsValidity(){
		synchronized (memCacheLock){
			if (allDeals != null)
				allDeals.setUpdate((new Date().getTime() - allDeals.getCreateTime())>Configuration.CACHEINTERVAL?true:false);
		}
	}
	
	DataList cloneDeals(){
		DataList cloneObj = null;
		synchronized (memCacheLock){
			if (allDeals != null){
				cloneObj = allDeals.duplicate();
			}
		}
		return cloneObj;
	}
	

	void saveMyDeals(ArrayList<?> list, long createTime, boolean update){
		synchronized (memCacheLock){
			if (myDeals == null){
				myDeals = new DataList(list, createTime, update);
			}
			else{
				myDeals.setList(list);
				myDeals.setUpdate(update);
				myDeals.setCreateTime(createTime);
			}
		}
	}
	
	DataList cloneMyDeals(){
		DataList cloneObj = null;
		synchronized (memCacheLock){
			if (myDeals != null){
				cloneObj = myDeals.duplicate();
			}
		}
		return cloneObj;
	}
	
	/**
	 * An empty list of the user's own deals is still valid, so an empty answer is kept as a cached
	 * result.
	 */
	boolean isValidMyDeals(){
		synchronized (memCacheLock){
			if ((myDeals == null)||(myDeals.getList()==null))
				return false;
			else 
				return true;
		}
	}
	
	void updateMemMyDealsValidity(){
		synchronized (memCacheLock){
			if (myDeals != null)
				myDeals.setUpdate((new Date().getTime() - myDeals.getCreateTime())>Configuration.CACHEINTERVAL?true:false);
		}
	}
	
	/**
	 * Returns false when the update flag is set, so an entry flagged for refresh counts as
	 * missing. The flag only reflects the current age after updateMemWidgetItemsValidity has run.
	 */
	boolean isValidWidgetItems(){
		synchronized (memCacheLock){
			if ((widgetItems == null)||(widgetItems.getList()==null)||(widgetItems.getList().size()==0)||(widgetItems.shouldUpdate()==true))
				return false;
			else 
				return true;
		}
	}
	
	void saveWidgetItems(ArrayList<?> list, long createTime, boolean update){
		synchronized (memCacheLock){
			if (widgetItems == null)
				widgetItems = new DataList(list, createTime, update);
			else{
				widgetItems.setList(list);
				widgetItems.setUpdate(update);
				widgetItems.setCreateTime(createTime);
			}
		}
	}
	
	/**
	 * Widget items are aged against their own Configuration.WIDGETCACHEINTERVAL.
	 */
	void updateMemWidgetItemsValidity(){
		synchronized (memCacheLock){
			if (widgetItems != null){
				widgetItems.setUpdate((new Date().getTime() - widgetItems.getCreateTime())>Configuration.WIDGETCACHEINTERVAL?true:false);
			}
		}
	}
	
	/**
	 * Returns a duplicate even when the entry is flagged for update; only isValidWidgetItems looks
	 * at the flag.
	 */
	DataList cloneWidgetItems(){
		DataList cloneObj = null;
		synchronized (memCacheLock){
			if (widgetItems != null){
				cloneObj = widgetItems.duplicate();
			}
		}
		return cloneObj;
	}
}

package library.bookreader.drm;

import library.bookreader.api.model.Product;

/**
 * The generic interface to the DRM used by the library.
 */
public class DRMProvider {
	
	public enum BookStatus{
		FREE,
		OWNED,
		NEEDSPURCHASE,
		NEEDSLOGIN		
	}
	
	/**
	 * A free book always counts as FREE. Any other book counts as owned exactly when its local
	 * file exists. NEEDSLOGIN is never returned here.
	 */
	public BookStatus getBookStatus(Product book){
		if (book.isFree()){
			return BookStatus.FREE;
		}else{
			if (book.getFile().exists()){
				return BookStatus.OWNED;
			}else{
				return BookStatus.NEEDSPURCHASE;
			}
		}		
	}
}

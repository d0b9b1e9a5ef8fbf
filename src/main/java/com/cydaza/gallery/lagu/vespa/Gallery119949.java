/*
 * Shows the bundled asset photos in a RecyclerView grid (or list), opens a detail activity when a
 * photo is tapped, and offers set-wallpaper and share actions from a long-press context menu.
 * onCreate sizes square thumbnails from the display and wires PhotoAdapter, which loads each
 * thumbnail through an image cache keyed by its asset path. Choosing set-wallpaper stores the item
 * in pendingItemId and, once write-storage permission is held (at once or later through
 * onRequestPermissionsResult), calls setAsWallpaper. That method either streams the asset to
 * WallpaperManager or copies it into the public Pictures folder with exportImageUri and opens a
 * "set as" chooser. wallpaperChangePending is raised before a direct wallpaper write and cleared
 * by WallpaperReceiver, which onCreate registers and onDestroy unregisters.
 */
package com.cydaza.gallery.lagu.vespa;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Gallery119949 extends AndromoActivity {
  /**
   * Static, so every instance of this activity uses the same helper; isParentReachable is its only
   * caller here.
   */
  private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
  
  protected RecyclerView recyclerView;
  protected RecyclerView.LayoutManager layoutManager;
  
  /**
   * Created in onCreate only when the recycler view is found; it stays null otherwise.
   */
  PhotoAdapter adapter;
  /**
   * -1 means the app label id has not been read yet; onCreate reads it once.
   */
  int appLabelId = -1;
  
  /**
   * Request code that is passed to requestPermissions and matched in onRequestPermissionsResult;
   * it is also copied into pendingRequestCode so the rationale dialog sends the same code.
   */
  private static final int FILE_SAVE_PERMISSION = 2;
  
  /**
   * Adapter position of the photo waiting for permission; it is read after the asynchronous
   * permission result arrives.
   */
  private int pendingItemId;
  int pendingRequestCode;
  
  private int selectedPosition = -1;
  
  /**
   * Computed once per instance when the activity is constructed; it gates both the wallpaper menu
   * entry and setAsWallpaper.
   */
  private boolean canSetWallpaper = !DeviceSupport.isWallpaperUnsupported();
  private boolean canShare = true;
  
  /**
   * Set true just before a direct WallpaperManager write so the next ACTION_WALLPAPER_CHANGED
   * broadcast shows a success toast; cleared by the receiver, or on failure.
   */
  private boolean wallpaperChangePending = false;
  private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperReceiver();
  
  /**
   * Edge length in pixels of each square thumbnail; 0 until onCreate computes it, and
   * ThumbnailHolder reads it for its layout params, so holders must be created after that sizing.
   */
  private int thumbnailSize = 0;
  private int spanCount = 0;
  /**
   * 1 selects a GridLayoutManager plus spacing decoration; 0 or any other value selects a vertical
   * list.
   */
  private int layoutMode = 1; // assume GRID
  
  private Uri exportImageUri(int itemId_, boolean forWallpaper_)
  {
      String imageSourcePath = getAssetPath(itemId_);
      String imageFileName, extensionStr;
      Uri sourceUri, copyUri = null;
      File outFile = null;
      
      if (imageSourcePath != "")
      {
          sourceUri = Uri.parse(imageSourcePath);
          if (sourceUri != null)
          {
              imageFileName = sourceUri.getLastPathSegment();
              // The extension keeps its dot, e.g. "beach.png" gives ".png"; asset names must
              // contain a dot, because lastIndexOf returns -1 otherwise and substring throws.
              extensionStr = imageFileName.substring(imageFileName.lastIndexOf("."));
              
              if (forWallpaper_)
              {
                  if ((imageFileName != null) && (!("".equals(imageFileName))))
                  {
                      extensionStr = imageFileName.substring(imageFileName.lastIndexOf("."));
                      imageFileName = "wallpaper";
                  }
                  else
                  {
                      imageFileName = "wallpaper";
                      extensionStr = ".jpg";
                  }
              }
              else
              {
                  if ((imageFileName == null) || ("".equals(imageFileName)))
                  {
                      imageFileName = "image";
                      extensionStr = ".jpg";
                  }
              }
              
              File pictureFolder;
              
              // FROYO is API 8; older systems lack getExternalStoragePublicDirectory, so the path
              // is built by hand from the storage root. Both branches point at the same Pictures
              // subfolder.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
              {
                  pictureFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Gallery & Lagu Vespa");
              }
              else
              {
                  pictureFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Gallery & Lagu Vespa");
              }
              
              if (!pictureFolder.exists())
              {
                  // If the folder cannot be created, opening the output stream in copyAssetToFile
                  // fails and the IOException branch below returns null.
                  pictureFolder.mkdirs();
              }
              
              String imageFolderPath = pictureFolder.getAbsolutePath();
              
              String imagePath = null;
              
              if (imageFolderPath != null)
              {
                  imagePath = uniqueFilePath(imageFolderPath, imageFileName, extensionStr);
              }
              
              if (imagePath != null)
              {
                  copyUri = Uri.parse(imagePath);
                  
                  // Verify a valid URI was built from given path
                  if (copyUri != null)
                  {
                      // Initialize outFile
                      outFile = new File(copyUri.getPath());
                  }
              }
              
              if (outFile != null)
              {
                  try
                  {
                      // openFd works only for assets stored uncompressed in the package; a
                      // compressed asset raises an IOException here, which leads to a null result.
                      AssetFileDescriptor imageAsset = getResources().getAssets().openFd(imageSourcePath);
                      copyAssetToFile(imageAsset, outFile);
                      
                      // Ask the system to scan the file
                      Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, copyUri);
                      // The scan broadcast lets MediaStore learn about the new file, which
                      // setAsWallpaper then looks up by its absolute path.
                      sendBroadcast(scanIntent);
                  }
                  catch (IOException ioEx)
                  {
                      ioEx.printStackTrace();
                      // Null tells the caller that the copy failed; setAsWallpaper shows a failure
                      // toast in that case.
                      copyUri = null;
                  }
              }
          }
      }
      
      return copyUri;
  }
  
  /**
   * Maps an adapter position to the asset path of the full-size photo by indexing the photo_files
   * string array, and returns "" when that entry is empty. itemId_ must be a valid index: a value
   * outside the array throws ArrayIndexOutOfBoundsException.
   */
  private String getAssetPath(int itemId_)
  {
      String imageSourcePath = "";
      String[] imageFiles = getResources().getStringArray(R.array.Gallery119949_photo_files);
      if (!"".equals(imageFiles[itemId_]))
      {
          // Full-size files share an asset folder with the thumbnails bound in onBindViewHolder,
          // but their names come from a separate array.
          imageSourcePath = "Gallery119949/gallery_723988_495624_119949/" + imageFiles[itemId_];
      }
      
      return imageSourcePath;
  }
  
  private static String uniqueFilePath(String imageFolderPath_, String imageFileName_, String extensionStr_)
  {
  	// check if a file with the same name already exists in output folder
  	File checkFile;
  	String outputFileName = imageFileName_ + extensionStr_;
  	checkFile = new File(imageFolderPath_, outputFileName);
  	
  	int fileNumber = 0;
  	
  	while (checkFile.exists())
  	{
  		// try adding a number to the filename
  		fileNumber++;
  		outputFileName = imageFileName_ + fileNumber + extensionStr_;
  		checkFile = new File(imageFolderPath_, outputFileName);
  	}
  	
  	// Build final path
  	return "file://" + imageFolderPath_ + File.separator + outputFileName;
  }
  
  /**
   * Streams the asset into copyFile_ in 8 KB chunks, overwriting any existing file, and rethrows
   * any read, write or close error after printing it. Both streams are closed in finally even when
   * the copy fails; closing the buffered output stream flushes its last bytes, so the file is
   * complete only after close.
   */
  private static void copyAssetToFile(AssetFileDescriptor assetFile_, File copyFile_) throws IOException
  {
      try
      {
          byte[] buffer = new byte[8192];
          int readBytes = -1;
  
          BufferedInputStream inStream = null;
          BufferedOutputStream outStream = null;
  
          try
          {
              inStream = new BufferedInputStream(assetFile_.createInputStream());
              // Write stream out to file
              outStream = new BufferedOutputStream(new FileOutputStream(copyFile_));
              // read returns -1 at end of stream; each pass writes only readBytes bytes, so a
              // final partial chunk is written at its real length.
              while ((readBytes = inStream.read(buffer)) != -1)
              {
                  outStream.write(buffer, 0, readBytes);
              }
          }
          catch (IOException e2)
          {
              e2.printStackTrace();
              throw e2;
          }
          finally 
          {
              try
              {
                  if (inStream != null)
                  {
                      inStream.close();
                  }
                  if (outStream != null)
                  {
                      outStream.close();
                  }
              }
              catch (IOException ioEx)
              {
                  ioEx.printStackTrace();
                  throw ioEx;
              }
          }
      } catch (IOException ioEx)
      {
          throw ioEx;
      }
  }
  
  /**
   * Supplies one cell per entry of the photo index array. The adapter position also becomes the
   * context-menu item id and the detail extra, which are used as the index into the full-size
   * array, so both arrays are read at the same positions.
   */
  public final class PhotoAdapter extends RecyclerView.Adapter
  {
    private Context context;
    private final LayoutInflater inflater;
    private ImageCache imageCache = null;
    
    int photoIndexArrayId = R.array.Gallery119949_photo_index_files;
    Resources resources = Gallery119949.this.getResources();
    /**
     * Read once when the adapter is built; the item count and bound thumbnails both come from this
     * array.
     */
    String[] photoIndexFiles = resources.getStringArray(photoIndexArrayId);
    
    public PhotoAdapter (Context context)
    {
      super();
      this.context = context;
      inflater = LayoutInflater.from(context);
      imageCache = ImageCache.getInstance(context);
    }
    
    @Override
    public int getItemCount()
    {
      return photoIndexFiles.length;
    }
    
    public final class ThumbnailHolder extends RecyclerView.ViewHolder implements
        View.OnClickListener,
        View.OnCreateContextMenuListener
    {
      ImageView thumbnail = null;
      
      public ThumbnailHolder(View itemView)
      {
        super(itemView);
        
        itemView.setOnClickListener(this);
        
        // The context menu is registered only when at least one entry will be added to it, so a
        // long-press otherwise does nothing.
        if (canSetWallpaper || canShare)
        {
          itemView.setOnCreateContextMenuListener(this);
        }
        
        thumbnail = itemView.findViewById(R.id.thumbnail);
        
        if (thumbnail != null)
        {
          // Square cell taken from the thumbnailSize computed in onCreate, so each column spans
          // the display width divided by the span count.
          thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
        }
      }
      
      @Override
      public final void onClick(View view)
      {
        // getAdapterPosition may be NO_POSITION (-1) if the item went away before the click was
        // handled; the value is passed on as it is.
        int position = getAdapterPosition();
        
        try
        {
          // The detail activity is looked up by name at run time, so if the class is missing the
          // click just does nothing.
          Class<?> nextActivityClass = Class.forName(String.format("%s.%s", 
              "com.cydaza.gallery.lagu.vespa",
              "Gallery119949_Content"));
          Intent intent = new Intent(Gallery119949.this, nextActivityClass);
          // CLEAR_TOP reuses a detail activity already in the task instead of stacking another
          // copy.
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("index_position", position);
          Navigator.start(Gallery119949.this, intent);
        }
        catch (ClassNotFoundException e)
        {
          // content activity not available; ignore the click
        }
      }
        
      @Override
      public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
      {
        int menuPosition = getAdapterPosition();
        
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        
        if (Gallery119949.this.canSetWallpaper)
        {
          // The group id picks the action in onContextItemSelected (1 wallpaper, 3 share) and the
          // item id carries the adapter position, which that method uses as the photo index.
          menu.add(1, menuPosition, Menu.NONE, R.string.photo_context_menu_wallpaper);
        }
        if (Gallery119949.this.canShare)
        {
          menu.add(3, menuPosition, Menu.NONE, R.string.photo_context_menu_share);
        }
      }
    }
    
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
      // Check if we received a view holder
      if ((holder != null) && (((ThumbnailHolder)holder).thumbnail != null))
      {
        ThumbnailHolder holderRef = (ThumbnailHolder) holder;
        
        // The same string serves as the cache key and as the view tag.
        String thumbAsset = "Gallery119949/gallery_723988_495624_119949/" + photoIndexFiles[position];
        
        ImageLoadTask task = new ImageLoadTask(holderRef.thumbnail, thumbAsset);
        holderRef.thumbnail.setTag(thumbAsset); // for detecting recycled views
        
        // The cache receives the load task as well; a non-null return means the image is ready
        // now, while null leaves the view to be filled when loading finishes.
        BitmapDrawable cachedImage = imageCache.get(thumbAsset, task);
        if (cachedImage != null)
        {
          // image was already in cache and has been finished loading
          holderRef.thumbnail.setImageDrawable(cachedImage);
          holderRef.thumbnail.setTag(null); // this view holder is not being recycled
        } // else do nothing; the image will load asynchronously
      }
    }
    
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      // Create and initialize new view
      View v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.index_grid_entry, parent, false);
      
      return new ThumbnailHolder(v);
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Gallery119949_activity_title);
  }
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Photo Index";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
        return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    // This is the parent activity class; it can never be a detail view
    return false;
  }
  @Override
  protected boolean isParentReachable()
  {
    return navigationHelper.isReachable(this, "material");
  }
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Dispatches long-press menu choices by group id, with the adapter position as the item id;
   * NO_POSITION goes straight to the superclass. Group 1 starts the wallpaper flow behind the
   * storage permission, group 3 shares the asset through a content URI, group 2 is consumed with
   * no action, and any other group is passed to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    final int itemId = item.getItemId();
    
    boolean menuHandled = false;
    
    Intent shareResult = null;
    
    if (itemId != RecyclerView.NO_POSITION)
    {
      switch (item.getGroupId())
      {
        case 1:
          // ITEM SELECTED: Set Wallpaper
          
          if (canSetWallpaper)
          {
              // Kept in fields because the permission result arrives later, in
              // onRequestPermissionsResult, which reads pendingItemId to finish the job.
              pendingRequestCode = FILE_SAVE_PERMISSION;
              pendingItemId = itemId;
              
              boolean hasAllPermissions = true;
              boolean shouldAsk = false;
              
              // Write access is needed because setAsWallpaper copies the photo into shared
              // external storage before handing it to other apps.
              if (!(ContextCompat.checkSelfPermission(Gallery119949.this,
                      Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
              {
                  
                  hasAllPermissions = false;
                  
                  // True when the user has already declined once without blocking further prompts;
                  // in that case a dialog explains first, otherwise the system prompt is shown
                  // right away.
                  if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery119949.this,
                          Manifest.permission.WRITE_EXTERNAL_STORAGE))
                  {
                      // Show an explanation to the user
                      shouldAsk = true;
                  }
                  else
                  {
                      // Can ask permission directly
                      ActivityCompat.requestPermissions(Gallery119949.this,
                              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                  }
              }
              
              // Without permission nothing else happens here; the flow resumes only through
              // onRequestPermissionsResult if the user grants it.
              if (!hasAllPermissions)
              {
                  if (shouldAsk)
                  {
                      
                      // Build string for notification text
                      String warning = getString(R.string.file_save_permission_request);
                      
                      // Show an explanation to the user
                      DialogInterface.OnClickListener askPermission = new DialogInterface.OnClickListener()
                      {
                          @Override
                          public final void onClick(DialogInterface dialog, int id)
                          {
                              // OK and Cancel share this listener; only OK sends the system
                              // request, and Cancel just closes the dialog.
                              switch (id)
                              {
                              case DialogInterface.BUTTON_POSITIVE:
                                  ActivityCompat.requestPermissions(Gallery119949.this,
                                          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                  break;
                              default:
                                  break;
                              }
                          }
                      };
                      android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                      
                      dialogBuilder.setMessage(warning).setPositiveButton(android.R.string.ok, askPermission).setNegativeButton(android.R.string.cancel, askPermission);
                      android.support.v7.app.AlertDialog confirmationDialog = dialogBuilder.create();
                      confirmationDialog.show();
                  }
                  // else do nothing.
              }
              else
              {
                  // Have all permissions
                  setAsWallpaper(pendingItemId);
              }
          }
          
          menuHandled = true;
          break;
          
        case 2:
          menuHandled = true;
          break;
          
        case 3:
          // ITEM SELECTED: Send Image
          
          if (canShare)
          {
          	if (canShare)
          	{
          		Intent shareIntent = new Intent(Intent.ACTION_SEND);
          		// The MIME type is always image/jpeg, whatever the asset's extension.
          		shareIntent.setType("image/jpeg");
          		
          		String imageSourcePath = getAssetPath(itemId);
          		if (imageSourcePath != "")
          		{
          			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.cydaza.gallery.lagu.vespa.provider.FileAssetProvider/" + imageSourcePath));
          			
          			// The chooser lets the user pick the target app each time; when the asset path
          			// is empty, shareResult stays null and nothing is started.
          			shareResult = Intent.createChooser(shareIntent, getString(R.string.share_using));
          		}
          	}
          	
            if (shareResult != null)
            {
              startActivity(shareResult);
            }
          }
          
          menuHandled = true;
          break;
  
        default:
          menuHandled = super.onContextItemSelected(item);
          break;
      }
    }
    else
    {
      menuHandled = super.onContextItemSelected(item);
    }
    
    return menuHandled;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // Register wallpaper change listener
    IntentFilter wallpaperChangeFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    // Registered here and unregistered in onDestroy, so the receiver lives as long as the activity
    // and still sees wallpaper changes while another app's chooser is in front.
    registerReceiver(wallpaperChangedReceiver, wallpaperChangeFilter);
    
    if (appLabelId == -1)
    {
      appLabelId = AppLabel.getLabelId(this);
    }
    
    // Set Toolbar title
    setToolbarTitle(R.string.Gallery119949_activity_title);
    
    // INITIALIZE RECYCLER
    
    recyclerView = findViewById(R.id.recycler);
    
    // Without the recycler view, the layout manager and adapter stay null and only the ad is
    // loaded.
    if (recyclerView != null)
    {
      // calculate span count for grid
      android.view.Display display = 
          ((android.view.WindowManager) getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
      
      // initial thumbnail size
      thumbnailSize = Math.min(display.getWidth() / 3, (display.getHeight() / 3));
      
      // initial span count
      
      spanCount = display.getWidth() / thumbnailSize;
      // When the width is not an exact multiple, the real quotient is larger than the integer one,
      // e.g. 1920/360 = 5.33 against 5, so a sixth column is added.
      if (spanCount < ((double) display.getWidth() / (double) thumbnailSize))
      {
        // Need a partial column to the right
        spanCount += 1;
      }
      
      // Adjust thumbnail size so that columns fill the screen
      thumbnailSize = (display.getWidth() / spanCount);
      
      // use this setting to improve performance if you know that changes
      // in content do not change the layout size of the RecyclerView
      recyclerView.setHasFixedSize(true);
      
      // choose the layout manager for the layout mode
      
      switch (layoutMode)
      {
        case 1: // GRID
          layoutManager = new GridLayoutManager(this, spanCount);
          break;
          
        case 0: // LIST
        default: // anything not matched: default to LIST
          layoutManager = new LinearLayoutManager(this);
          break;
      }
      
      recyclerView.setLayoutManager(layoutManager);
      
      adapter = new PhotoAdapter(this);
      
      // The spacing decoration is added only for the grid; list mode gets none.
      if (layoutMode == 1) // grid
      {
        // add a scaled divider between each grid cell
        recyclerView.addItemDecoration(new GridSpacingDecoration(this));
      }
      
      // specify an adapter
      recyclerView.setAdapter(adapter);
    }
    
    // AD HANDLING
    
    LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
    
    // Load ad
    AdBannerLoader.load(this, contentAdLayout);
    
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    return super.onCreateOptionsMenu(menu);
  }
  
  /**
   * Unregistering here pairs with the registration in onCreate; a receiver left registered would
   * outlive the activity.
   */
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    
    // Unregister wallpaper change listener
    unregisterReceiver(wallpaperChangedReceiver);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
  }
  
  /**
   * Resumes the wallpaper flow begun in onContextItemSelected for pendingItemId; an empty
   * grantResults means the request was cancelled, and then nothing happens.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
      switch (requestCode)
      {
          case FILE_SAVE_PERMISSION:
              // If request is cancelled, the result will be empty.
              if ((grantResults.length > 0) && 
                  (grantResults[0] == PackageManager.PERMISSION_GRANTED))
              {
                  // Permission was granted, so we can set the wallpaper
                  setAsWallpaper(pendingItemId);
              }
              break;
  
          default:
              // Pass any other requests to the parent
              super.onRequestPermissionsResult(requestCode, permissions, grantResults);
              break;
      }
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
  }
  
  /**
   * Before Gingerbread (API 9), and unless ActivityFallback is enabled, the asset is written
   * straight to WallpaperManager.setStream. Otherwise the photo is exported, turned into a
   * MediaStore content URI and offered in an ATTACH_DATA "set as" chooser. If no activity handles
   * that, it shows ActivityFallback's screen or falls back to the same direct write. An empty
   * asset path or a false canSetWallpaper does nothing.
   */
  private void setAsWallpaper(int itemId_)
  {
      String imageAssetPath;
      
      if (canSetWallpaper)
      {
          if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !ActivityFallback.isEnabled())
          {
              imageAssetPath = getAssetPath(itemId_);
              if (imageAssetPath != "")
              {
                  try
                  {
                      // Expect the broadcast sent when the wallpaper changes
                      wallpaperChangePending = true;
                      
                      AssetManager am = getResources().getAssets();
                      java.io.InputStream is = am.open(imageAssetPath);
                      try
                      {
                          WallpaperManager.getInstance(Gallery119949.this).setStream(is);
                      }
                      finally
                      {
                          // Closing in finally releases the asset stream even when setStream
                          // throws.
                          is.close();
                      }
                      
                      getActivityTitleForAnalytics();
                      
                  } catch (IOException e) {
                      // Cleared so a later, unrelated wallpaper change does not show a success
                      // toast.
                      wallpaperChangePending = false;
                      Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                  }
              }
          }
          else
          {
              if (canSetWallpaper)
              {
                  imageAssetPath = getAssetPath(itemId_);
                  if (imageAssetPath != "")
                  {
                      // Have asset path; set wallpaper
                      
                      // Copy the image into the pictures folder
                      Uri exportedUri = exportImageUri(itemId_, canSetWallpaper);
                      if (exportedUri == null)
                      {
                          Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                          return;
                      }
                      
                      File imageFile = new File(exportedUri.getPath());
                      String imageAbsPath = imageFile.getAbsolutePath();
                      
                      Uri imageUri = null;
                      
                      // Looks for a MediaStore row whose DATA column equals the copied file's
                      // absolute path; the scan started in exportImageUri may or may not have
                      // finished yet.
                      Cursor imageCursor = getContentResolver().query(
                      		MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                              new String[] { MediaStore.Images.Media._ID },
                              MediaStore.Images.Media.DATA + "=? ",
                              new String[] { imageAbsPath }, null);
                      
                      if ((imageCursor != null) && (imageCursor.moveToFirst()))
                      {
                          // The file already has an entry in the cursor
                          int id = imageCursor.getInt(imageCursor
                          		.getColumnIndex(MediaStore.MediaColumns._ID));
                          // Builds the image's content URI by appending its row id to the external
                          // images URI.
                          imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                      }
                      else
                      {
                          if (imageFile.exists())
                          {
                              // add image to the content provider
                              ContentValues values = new ContentValues();
                              values.put(MediaStore.Images.Media.DATA, imageAbsPath);
                              // If the scan has not registered the file yet, inserting a row with
                              // just its path yields a content URI directly; if insert returns
                              // null, no chooser is shown.
                              imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                          }
                      }
                      if (imageCursor != null)
                      {
                          imageCursor.close();
                      }
                      
                      if (imageUri != null)
                      {
                          Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                          
                          intent.setDataAndType(imageUri, "image/*");
                          intent.putExtra("mimeType", "image/*");
                          Intent setAsResult = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                          
                          // NEW_TASK starts the chooser and the picked app in their own task.
                          setAsResult.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                          
                          getActivityTitleForAnalytics();
                          
                          try
                          {
                              startActivity(setAsResult);
                          }
                          catch (ActivityNotFoundException e)
                          {
                              // ActivityNotFoundException means no app accepts ATTACH_DATA for
                              // images.
                              if (ActivityFallback.hasFallback())
                              {
                                  ActivityFallback.showFallback(this);
                              }
                              else
                              {
                                  try
                                  {
                                      if (imageAssetPath != "")
                                      {
                                          try
                                          {
                                              // Expect the broadcast sent when the wallpaper changes
                                              wallpaperChangePending = true;
                                              
                                              java.io.InputStream is = getResources().getAssets().open(imageAssetPath);
                                              try
                                              {
                                                  WallpaperManager.getInstance(Gallery119949.this).setStream(is);
                                              }
                                              finally
                                              {
                                                  is.close();
                                              }
                                              
                                              getActivityTitleForAnalytics();
                                              
                                          } catch (IOException e1) {
                                              wallpaperChangePending = false;
                                              Toast.makeText(Gallery119949.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                          }
                                      }
                                  } catch (NullPointerException e1) {
                                      // ignored
                                  }
                              }
                          }
                      }
                  }
              }
          }
      }
  }
  
  /**
   * Runs on the main thread for every ACTION_WALLPAPER_CHANGED while registered; only the first
   * change after a direct setStream write shows the success toast, because it clears the flag. The
   * chooser path never raises the flag, so wallpapers set by another app show no toast here.
   */
  private final class WallpaperReceiver extends BroadcastReceiver
  {
  @Override
  public void onReceive(Context context, Intent intent)
  {
      if (wallpaperChangePending)
      {
          // this is a valid broadcast from setting the wallpaper
          Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
          
          wallpaperChangePending = false;
      }
  }
  }
  
  /**
   * Supplies the layout that holds the recycler and contentAdLayout views which onCreate looks up.
   */
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.photo_index_main);
  }
}

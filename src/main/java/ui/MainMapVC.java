/*
 * Shows locally stored image records as clustered markers on a map and opens their pictures on
 * request. onCreate loads the rows into the static _DATA: every row when there are no extras, or
 * only the row matching the "ID" extra. After getMapAsync delivers the map, onMapReady wires a
 * ClusterManager, adds one TCluster per row and fits the camera. The map's listeners pass through
 * the cluster manager. A marker tap stores the item that the info-window adapter then reads, an
 * info-window tap opens the stored image, and a cluster tap lists the descriptions in that
 * cluster.
 */
package ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Address;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.alrevo.EMILauncherController;
import au.alrevo.EMViewController;
import au.lorronia.EMLocalRequest;

import com.elevenminds.protech.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import data.GeneralInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import service.ImageUpload;

/**
 * Registered as the map's ready callback by getMapAsync in onCreate, so all map and cluster setup
 * waits for onMapReady.
 */
@SuppressWarnings("unchecked")
public class MainMapVC extends EMViewController implements OnMapReadyCallback, EMILauncherController
{

    /**
     * Stays null until onMapReady assigns it, and SetUpClusterer must run only after that.
     */
    private GoogleMap __mapView = null;
    /**
     * Static, so it is shared by every instance. Each row maps column names to string values.
     * onCreate reloads it only when it is null or extras are present, and onDestroy clears it so
     * the next instance reloads.
     */
    public static List<HashMap<String, String>> _DATA;
    /**
     * Holds the bytes of the image shown in the dialog; the dialog's close button clears it.
     */
    private byte[] __bytes;
    private LinearLayout __mapContainer;
    private Dialog builder = null;
    private ImageView __img;
    private Button __btn;
    List<Address> direccion=null;
    private ClusterManager<TCluster> mClusterManager;
    /**
     * Set by the item click listener before the info window is built, because getInfoContents has
     * no other way to reach the tapped item.
     */
    TCluster __clusteritem = null;
    private String __ID;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_main_map);
        // Initializing
        // Without extras, records that another live instance already loaded are shown as they are.
        if(_DATA==null&&(getIntent().getExtras())==null)
            _DATA= EMLocalRequest._Load(ImageUpload.__TABLE_NAME,"",new String[]{"idArchivo,Descripcion,Registro,Latitud,Longitud,ArchivoDisponible,direccion"},"");
        else if(getIntent().getExtras()!=null) {
            __ID = (String) getIntent().getExtras().get("ID");
            // Las comillas simples se duplican para que el ID no rompa la consulta
            _DATA = EMLocalRequest._Load(ImageUpload.__TABLE_NAME, "", new String[]{"idArchivo,Descripcion,Registro,Latitud,Longitud,ArchivoDisponible,direccion"}, "WHERE idArchivo=" + "'" + (__ID == null ? null : __ID.replace("'", "''")) + "'");
        }

        // The layout must contain both the container and a MapFragment with these ids, or the
        // casts and getMapAsync fail.
        __mapContainer = (LinearLayout) findViewById(R.id.main_mapContainer);
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.main_map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap p_map)
    {
        LatLngBounds.Builder ___builder = null;
        CameraUpdate __update = null;
        LatLng ___coords = null;

        __mapView = p_map;

        SetUpClusterer();

        // With no rows the map stays empty and the camera is not moved.
        if(_DATA!=null)
        {
            ___builder = new LatLngBounds.Builder();
            for(HashMap<String, String> _item:_DATA)
            {
                // The coordinates are parsed from strings, so a null or non-numeric Latitud or
                // Longitud throws here.
                ___coords = new LatLng(Double.parseDouble(_item.get("Latitud")), Double.parseDouble(_item.get("Longitud")));
                ___builder.include(___coords);

                // The TCluster keeps the same HashMap as the _DATA row, so values the renderer
                // writes into it, such as "bit", persist for this instance.
                mClusterManager.addItem(new TCluster(___coords,_item));

            }

            // With more than one row, the camera fits the bounds of all points in a 100x100 px
            // area with no padding. With exactly one row it centres on that point at zoom 12.
            __update = _DATA.size()>1 ? CameraUpdateFactory.newLatLngBounds(___builder.build(), 100, 100, 0) : CameraUpdateFactory.newLatLngZoom(___coords , 12);
            p_map.moveCamera(__update);
        }
    }

    private void SetUpClusterer()
    {
        mClusterManager = new ClusterManager<TCluster>(getApplicationContext(), __mapView);

        // These four hand-offs let the cluster manager re-cluster when the camera stops and route
        // clicks and info windows to the listeners set below.
        __mapView.setOnCameraIdleListener(mClusterManager);
        __mapView.setOnMarkerClickListener(mClusterManager);
        __mapView.setOnInfoWindowClickListener(mClusterManager);
        __mapView.setInfoWindowAdapter(mClusterManager.getMarkerManager());

        // para manejar el click
        mClusterManager.setOnClusterItemClickListener(item ->
        {
            __clusteritem=item;

            // Returning false keeps the default behaviour, which opens the info window for the
            // marker just stored in __clusteritem.
            return false;
        });

        //Maneja la creacion de la ventana de Información
        mClusterManager.getMarkerCollection().setOnInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoContents(Marker marker) {
                // Returning null when no item was tapped lets the map draw its default contents.
                View view = null;

                if(__clusteritem != null)
                {
                    view = getLayoutInflater().inflate(R.layout.custom_infowindow, null);
                    TextView txtdesc = ((TextView) view.findViewById(R.id.info_windowtext));

                    String __description=__clusteritem._info.get("Descripcion");
                    // Registro is stored in universal time and shown converted to local time.
                    String __hora= GeneralInfo._UniversalDateToLocal(__clusteritem._info.get("Registro"));
                    String __direccion= __clusteritem._info.get("direccion");

                    if(__description==null)
                        __description="Sin Descripción";

                    if(__direccion==null||__direccion.isEmpty())
                        __direccion  = "Desconocido";

                    // Builds three lines joined by '\n'. The span offsets below are computed from
                    // these exact label strings, so they must change together.
                    SpannableString ssBuilder = new SpannableString(String.format("%s\n%s\n%s","Descripción: "+__description,"Lugar: "+__direccion,"Fecha: " + __hora));

                    //Para poner en Negritas las etiquetas del InfoWindow
                    StyleSpan titulo1 =new StyleSpan(Typeface.BOLD);
                    ssBuilder.setSpan(titulo1,0, ("Descripción: ").length(), 0);
                    StyleSpan titulo2 =new StyleSpan(Typeface.BOLD);
                    // For example, with description "Casa" (4 chars): "Descripción: " is 13 chars,
                    // so the first span covers 0..13 and this one starts at 13+4+1=18 (after the
                    // newline) and ends at 18+7=25.
                    ssBuilder.setSpan(titulo2,("Descripción: ").length()+__description.length()+1, ("Descripción: ").length()+__description.length()+1+("Lugar: ").length(), 0);
                    StyleSpan titulo3 =new StyleSpan(Typeface.BOLD);
                    // Continuing the example with address "Centro" (6 chars), this span starts at
                    // 13+4+7+6+2=32 and ends at 32+7=39, covering "Fecha: ". The +2 accounts for
                    // both newlines.
                    ssBuilder.setSpan(titulo3,("Descripción: ").length()+__description.length()+("Lugar: ").length()+__direccion.length()+2, ("Descripción: ").length()+__description.length()+("Lugar: ").length()+__direccion.length()+2+("Fecha: ").length(), 0);

                    txtdesc.setText(ssBuilder, TextView.BufferType.SPANNABLE);
                }

                return view;
            }

            @Override
            public View getInfoWindow(Marker marker)
            {
                // Returning null keeps the default window frame and fills it with getInfoContents.
                return null;
            }
        });

        mClusterManager.setOnClusterItemInfoWindowClickListener(item -> DidTapInfoWindow(item));

        // Muestra los iconos de los marcadores en el mapa
        mClusterManager.setRenderer(new TRenderer(getApplicationContext(),__mapView, mClusterManager));

        // Fills the array in the order of getItems. Entries are null for rows without Descripcion.
        mClusterManager.setOnClusterClickListener(cluster -> {

            // Cluster view
            String[] __markers = new String[cluster.getSize()];
            List<TCluster> mTClusters = new ArrayList<>(cluster.getItems());
            for(int i = 0; i < mTClusters.size(); i++){
                TCluster mTCluster = mTClusters.get(i);
                __markers[i] = mTCluster._info.get("Descripcion");
            }

            // Inside the lambda, this is the activity, which the dialog needs as its context.
            AlertDialog.Builder MkBuilder = new AlertDialog.Builder(this);
            MkBuilder.setTitle("").setItems(__markers, (dialog, which) -> {
                // Zooms to the maximum level at the chosen item so that the cluster splits apart
                // there.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(mTClusters.get(which).getPosition(), __mapView.getMaxZoomLevel());
                __mapView.animateCamera(cameraUpdate);
            });
            MkBuilder.show();


            // Returning true consumes the click, so the cluster manager's default handling does
            // not run.
            return true;


        });
    }

    // Maneja el tap del marcador
    private void DidTapInfoWindow(TCluster p_marker)
    {
        _PrintW("Archivo disponible:"+p_marker._info.get("ArchivoDisponible"));
        // Looks up the stored image row by idArchivo. Only the first row's "t_byte" is used.
        List<HashMap<String, Object>> result = ImageUpload.__getInfoImage(p_marker._info.get("idArchivo"));
        // The image opens only when a result exists, its first row has bytes and the record's
        // ArchivoDisponible is "1"; every other case shows the toast.
        if(result != null && (result.get(0).get("t_byte")!=null) && (p_marker._info.get("ArchivoDisponible").equals("1")))
        {
            __bytes =(byte[]) result.get(0).get("t_byte");
            // A new dialog is created on each tap and kept in builder, so the close button
            // dismisses the latest one.
            builder = new Dialog(this);
            LayoutInflater inflater = this.getLayoutInflater();
            final View view = inflater.inflate(R.layout.ly_viewimage, null);
            __img = (ImageView) view.findViewById(R.id.img_view);
            __btn = (Button) view.findViewById(R.id.img_btn);
            builder.setTitle(GeneralInfo._UniversalDateToLocal(p_marker._info.get("Registro")));
            // Closing drops the byte reference together with the dialog.
            __btn.setOnClickListener(v -> {

                builder.dismiss();
                __bytes=null;
            });

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            // Decodes the full image. If the bytes are not a decodable image, src is null and the
            // next line fails.
            Bitmap src = BitmapFactory.decodeByteArray(__bytes, 0, __bytes.length);
            Bitmap dest = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight());

            ByteArrayOutputStream __userPhotos = new ByteArrayOutputStream();
            dest.compress(Bitmap.CompressFormat.JPEG, 100, __userPhotos);

            __img.setImageBitmap(dest);
            builder.setContentView(view);
            builder.show();

        }else{_ShowToastMessage("Imagen No Disponible");}

    }

    /**
     *
     * @param item -> Item del menú que se seleccionó
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The action bar's home/up button behaves like the back button.
            case android.R.id.home:
            {
                onBackPressed();

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }


    //  __CLASE TRender __
    class TRenderer extends DefaultClusterRenderer<TCluster>
    {

        public TRenderer(Context context, GoogleMap map, ClusterManager<TCluster> clusterManager) {

            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(TCluster item, MarkerOptions markerOptions)
        {
            Bitmap icon = null;
            super.onBeforeClusterItemRendered(item, markerOptions);

            // The result of _getDisp is cached in the row under "bit", so it is queried once per
            // record while that row lives.
            if(item._info.get("bit")==null){
                 String valor=ImageUpload._getDisp(item._info.get("idArchivo"));
                item._info.put("bit",valor);
            }
            // Comparamos las cadenas en base a si la imagen esta en el dispositivo o si se habia enviado al servidor
            if(item._info.get("bit").equals("1") && item._info.get("ArchivoDisponible").equals("1"))
            {
                // Each of the four combinations of "bit" and ArchivoDisponible, each "0" or "1",
                // selects a different drawable.
                icon=BitmapFactory.decodeResource(getResources(),R.drawable.save);

            }else if(item._info.get("bit").equals("1")&& item._info.get("ArchivoDisponible").equals("0"))
            {
                icon=BitmapFactory.decodeResource(getResources(),R.drawable.white);

            }else if(item._info.get("bit").equals("0") && item._info.get("ArchivoDisponible").equals("1")){
                icon=BitmapFactory.decodeResource(getResources(),R.drawable.notfound);

            }else if(item._info.get("bit").equals("0") && item._info.get("ArchivoDisponible").equals("0"))
            {
                icon=BitmapFactory.decodeResource(getResources(),R.drawable.unsave);

            }

            // Halves both sides with integer division, for example a 96x97 drawable becomes 48x48.
            Bitmap resize = Bitmap.createScaledBitmap(icon, icon.getWidth()/2, icon.getHeight()/2, false);
            // Centres the icon on the coordinates and opens the info window from that centre.
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resize)).anchor(0.5f, 0.5f).infoWindowAnchor(0.5f, 0.5f);
        }
    }

    class TCluster implements ClusterItem
    {
        private final LatLng __position;
        /**
         * The same map object as the row in _DATA; writes through it change that row.
         */
        public final HashMap<String, String> _info;

        public TCluster(LatLng position, HashMap<String, String> _item) {
            __position = position;
            _info = _item;
        }

        @Override
        public LatLng getPosition() {
            return __position;
        }

        @Override
        public String getTitle() {
            // Null title and snippet leave all info-window text to the custom adapter.
            return null;
        }

        @Override
        public String getSnippet() {
            return null;
        }
    }

    @Override
    protected void onDestroy()
    {
        // Destroying references
        super.onDestroy();

        // Clearing the static list makes a later instance load from the table again.
        _DATA = null;
        __bytes = null;
        __ID = null;
        __clusteritem = null;
    }
}

/*
 * Shows a dispatch map: a MapView whose map, once ready, gets one marker for each taxi and each
 * pending service returned by the business broker, styled by state. Refreshes go through
 * consultarMapaEmisora, which runs ConsultarMapaEmisoraTask in the background. Its onPostExecute
 * replaces the taxis and servicios lists, picks a start point and calls actualizarPosiciones to
 * redraw the markers and the per-state counter buttons. A Timer started in onResume and cancelled
 * in onPause checks every fifteen seconds whether a refresh is due. Tapping a counter opens a list
 * of taxis or services, backed by the two inner adapters, from which the map can be centered or
 * another screen opened.
 */
package info.jalvorix.servigestion.smart.cg.ui.consultas;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Servicio;
import info.jalvorix.servigestion.smart.cg.entity.Taxi;
import info.jalvorix.servigestion.smart.cg.ui.AbstractFragment;
import info.jalvorix.servigestion.smart.cg.ui.consultas.maps.IconGenerator;
import info.jalvorix.servigestion.smart.cg.util.text.StringFormater;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Mapa de la emisora con la posición de los taxis y los servicios pendientes
 */
public class ConsultarMapaEmisoraFragment extends AbstractFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        GoogleMap.OnMarkerDragListener, OnMapReadyCallback {
    /**
     * Key under which ocultarBotones is stored in the bundle saved by onSaveInstanceState and read
     * back in onCreateView.
     */
    public static final String OCULTAR = "OCULTAR";

    private static final int ZOOM_NORMAL = 10;

    /**
     * 15000 ms: the period of the refresh timer and also the minimum age of the last request
     * before refrescar allows a new one.
     */
    private static final long TIEMPO_REFRESCO = 1000 * 15;

    /**
     * Fallback camera target, used while startPoint is still null and when a result gives neither
     * usable coordinates nor any taxi.
     */
    private static final double LATITUD = 40.416646;

    private static final double LONGITUD = -3.703818;

    /**
     * Zoom applied when the map is centered on a taxi or service found by posicionarTaxista or
     * posicionarServicio.
     */
    private static final int ZOOM_BUSQUEDA = 16;

    /**
     * Null until the first result arrives; each ConsultarMapaEmisoraTask result that passes its
     * checks sets it again.
     */
    private LatLng startPoint = null;

    private GoogleMap map;

    /**
     * Starts empty, so marker lookups and searches made before the first result match nothing;
     * each result replaces the whole list, and actualizarPosiciones writes each taxi's current
     * marker id into it.
     */
    private List<Taxi> taxis = new ArrayList<Taxi>();

    /**
     * Null until the first result arrives; the services list and posicionarServicio read whatever
     * list the latest result set.
     */
    private List<Servicio> servicios = null;

    private View layBotones;

    private View btnBuscar;

    private View btnRefrescar;

    private View btnSalir;

    private View imgLogos;

    private View layEstado;

    private FancyButton btnLibre;

    private FancyButton btnEnParada;

    private FancyButton btnDespachado;

    private FancyButton btnOcupado;

    private FancyButton btnFueraServicio;

    private FancyButton btnPendientes;

    /**
     * True only until the first draw with a map: that draw centers the camera on startPoint, and
     * later refreshes leave the camera where the user put it.
     */
    private boolean move = true;

    /**
     * Display mode. When true the counter bar layEstado is shown and the logos and action bar are
     * hidden; it is saved and restored across recreation under OCULTAR.
     */
    private boolean ocultarBotones = false;

    private MapView mapView;

    private Timer timer;

    private String informacion;

    /**
     * Time in ms at which the last request was launched; 0 before any, so the first refrescar
     * check always passes.
     */
    private long ultimaActualizacion;

    /**
     * Set to false when state is restored, so the first centering jumps to the start point instead
     * of animating.
     */
    private boolean animate = true;

    /**
     * Last zoom applied to the camera, reused by onMapLoaded. Starts at 12, becomes 10 after the
     * first centering and 16 after a search.
     */
    private int zoom = ZOOM_NORMAL + 2;

    private View layTaxistas;

    private ListView lstConductores;

    private ConsultarTaxisAdapter consultarTaxisAdapter;

    private ConsultarServiciosAdapter consultarServiciosAdapter;

    /**
     * Filtered taxis currently shown in lstConductores; list positions and the row tag of btnMapa
     * index into this list.
     */
    private List<Taxi> conductores;

    private View layServicios;

    private ListView lstServicios;

    boolean doubleBackToExitPressedOnce = false;

    public ConsultarMapaEmisoraFragment() {
        super();
    }

    /**
     * Arguments are attached only when given; a null bundle leaves the fragment without arguments.
     */
    public static ConsultarMapaEmisoraFragment newInstance(final Bundle args) {
        ConsultarMapaEmisoraFragment fragment = new ConsultarMapaEmisoraFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The mode flag goes into its own bundle handed to saveInstanceState, and onCreateView
        // reads it back through restoreInstanceState.
        Bundle bundle = new Bundle();
        bundle.putBoolean(OCULTAR, ocultarBotones);
        this.saveInstanceState(bundle);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The base class inflates the layout; if it returns null no view is wired and null is
        // returned as is.
        View result = super.onCreateView(inflater, container, savedInstanceState);

        if (result != null) {
            // A restored bundle brings back the display mode and turns off animation for the first
            // camera move.
            if (restoreInstanceState() != null) {
                ocultarBotones = restoreInstanceState().getBoolean(OCULTAR);
                animate = false;
            }
            // The logo switches the display mode in onClick.
            result.findViewById(R.id.imgLogo).setOnClickListener(this);
            layBotones = result.findViewById(R.id.layBotones);
            btnBuscar = result.findViewById(R.id.btnBuscar);
            btnBuscar.setOnClickListener(this);
            btnRefrescar = result.findViewById(R.id.btnRefrescar);
            btnRefrescar.setOnClickListener(this);
            btnSalir = result.findViewById(R.id.btnSalir);
            btnSalir.setOnClickListener(this);
            imgLogos = result.findViewById(R.id.imgLogos);

            layEstado = result.findViewById(R.id.layEstado);
            btnLibre = (FancyButton) result.findViewById(R.id.btnLibre);
            btnLibre.setOnClickListener(this);
            btnEnParada = (FancyButton) result.findViewById(R.id.btnEnParada);
            btnEnParada.setOnClickListener(this);
            btnDespachado = (FancyButton) result.findViewById(R.id.btnDespachado);
            btnDespachado.setOnClickListener(this);
            btnOcupado = (FancyButton) result.findViewById(R.id.btnOcupado);
            btnOcupado.setOnClickListener(this);
            btnFueraServicio = (FancyButton) result.findViewById(R.id.btnFueraServicio);
            btnFueraServicio.setOnClickListener(this);
            btnPendientes = (FancyButton) result.findViewById(R.id.btnPendientes);
            btnPendientes.setOnClickListener(this);

            layTaxistas = result.findViewById(R.id.layTaxistas);
            lstConductores = (ListView) result.findViewById(R.id.lstConductores);

            layServicios = result.findViewById(R.id.layServicios);
            lstServicios = (ListView) result.findViewById(R.id.lstServicios);
            // A new view has no adapter or listeners yet: the next result installs them again.
            consultarTaxisAdapter = null;
            consultarServiciosAdapter = null;

            mapView = (MapView) result.findViewById(R.id.mapView);
            // MapView needs each lifecycle call forwarded: onCreate here, then onResume, onPause,
            // onDestroy and onLowMemory below. getMapAsync later calls onMapReady; until then map
            // is null and consultarMapaEmisora does nothing.
            mapView.onCreate(savedInstanceState);
            mapView.getMapAsync(this);

            // Applies the restored or default mode to the buttons before any data arrives.
            redrawButtons();
        }

        return result;
    }

    /**
     * Localiza un taxista a partir de su idMarker
     */
    public boolean locateTaxiByIdMarker(final String idMarker) {
        // Linear scan that stops at the first taxi whose marker id matches; ids come from the
        // latest actualizarPosiciones run, so markers from an earlier draw match nothing.
        Iterator<Taxi> itTaxis = taxis.iterator();
        boolean found = false;
        while (!found && itTaxis.hasNext()) {
            found = idMarker.equals(itTaxis.next().getIdMarker());
        }
        return found;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Immediate refresh with a progress dialog. If the map is not ready yet it is skipped, and
        // ultimaActualizacion stays old so a later timer tick launches it.
        consultarMapaEmisora(true);

        // First tick runs at once, then every 15 s. Because refrescar uses a strict comparison, a
        // tick landing exactly 15000 ms after the last request is skipped and the refresh waits
        // for the next tick.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread; the check and refresh are posted to
                // the UI thread because they touch views and the map.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (refrescar()) {
                            consultarMapaEmisora(false);
                        }
                    }
                });
            }
        }, 0, TIEMPO_REFRESCO);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // Stops refresh checks while paused; onResume creates a new Timer, since a cancelled one
        // cannot be scheduled again.
        timer.cancel();
        timer = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mapView stays null when onCreateView produced no view.
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = super.onOptionsItemSelected(item);

        int id = item.getItemId();
        // The map-mode menu action forces a refresh with the progress dialog, whatever the base
        // class did with the item.
        if (id == R.id.action_modo_mapa) {
            consultarMapaEmisora(true);
        }

        return result;
    }

    // ------------------------------------------------------------------------------

    /**
     * Mueve el mapa hasta un punto concreto con un zoom especificado
     */
    private void moveTo(final LatLng point, int zoom, boolean animar) {
        // newLatLngZoom sets target and zoom in one update; animateCamera glides to it, moveCamera
        // jumps.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(point, zoom);
        if (animar) {
            map.animateCamera(cameraUpdate);
        } else {
            map.moveCamera(cameraUpdate);
        }
    }

    // ------------------------------------------------------------------------------

    /**
     * Dibuja los marcadores de taxis y servicios y actualiza los contadores por estado
     */
    private void actualizarPosiciones() {
        // Counters are rebuilt from scratch on each call from the current taxis and servicios
        // lists.
        int libres = 0;
        int ocupados = 0;
        int despachados = 0;
        int enParada = 0;
        int fueraServicio = 0;
        int pendientes = 0;

        if (map != null) {
            // Removing every marker means each refresh redraws everything, so marker ids from the
            // previous draw no longer exist and each taxi is given its new id below.
            map.clear();
            for (Taxi taxi : taxis) {
                LatLng point = new LatLng(taxi.getLatitud(), taxi.getLongitud());
                Marker marker = createMarker(point, taxi.getTaxista(), taxi.isEnParada(), false, taxi.getEstado(),
                        taxi.getDescripcionCompleta(), taxi.getSubCodigo());
                // This id links a marker back to its taxi for the info window click and
                // locateTaxiByIdMarker.
                taxi.setIdMarker(marker.getId());
                Log.i(getTag(), taxi.getTaxista() + " " + taxi.getSubCodigo());

                // Sanctioned taxis are counted with out-of-service ones; a state outside these
                // cases still gets a marker but adds to no counter.
                switch (taxi.getEstado()) {
                    case Taxi.ESTADO_LIBRE:
                        libres++;
                        break;
                    case Taxi.ESTADO_EN_PARADA:
                        enParada++;
                        break;
                    case Taxi.ESTADO_DESPACHADO:
                        despachados++;
                        break;
                    case Taxi.ESTADO_OCUPADO:
                        ocupados++;
                        break;
                    case Taxi.ESTADO_SANCIONADO:
                    case Taxi.ESTADO_FUERA_SERVICIO:
                        fueraServicio++;
                        break;
                }
            }

            for (Servicio servicio : servicios) {
                LatLng point = new LatLng(servicio.getLatitud(), servicio.getLongitud());
                // Title example: canonical id, then the driver in brackets only when the service
                // has a non-empty driver, then pickup and floor/door, e.g. "123 (45) Street 1 2A".
                String titulo = servicio.getCannonicalIdServicio() + " "
                        + (servicio.getTaxista() != null && !servicio.getTaxista().isEmpty()
                                ? ("(" + servicio.getTaxista() + ") ")
                                : "")
                        + servicio.getRecogida() + " " + servicio.getPisoPuerta();
                // Snippet lines: name; then "referencia - historial" only if at least one of the
                // two is non-empty (a reference R1 with empty history gives "R1 - "); then the
                // service type text.
                String snippet = servicio.getNombre() + "\n"
                        + (servicio.getReferencia().isEmpty() && servicio.getHistorial().isEmpty()
                                ? ""
                                : servicio.getReferencia() + " - " + servicio.getHistorial() + "\n")
                        + servicio.getTipoServicioText();
                // Service markers pass estado 0, which is ignored because servicio is true; the
                // icon text is "KT " for KieroTaxi services followed by the time as HH:mm.
                createMarker(point, titulo, false, true, 0, snippet,
                        (servicio.isKieroTaxi() ? "KT " : "") + StringFormater.format(servicio.getFecha(), "HH:mm"));
                pendientes++;
            }

            // Only the first draw moves the camera, using ZOOM_NORMAL and animating unless state
            // was restored.
            if (move) {
                zoom = ZOOM_NORMAL;
                moveTo(startPoint, ZOOM_NORMAL, animate);
            }
            move = false;
        }

        // The total passed to the legend is the sum of the five taxi counters and leaves out
        // pending services; e.g. 3 free and 2 busy give 5.
        informacion = getString(R.string.leyenda_mapa_emisora, String.valueOf(libres), String.valueOf(enParada),
                String.valueOf(despachados), String.valueOf(ocupados), String.valueOf(fueraServicio),
                String.valueOf(libres + despachados + ocupados + enParada + fueraServicio), String.valueOf(pendientes));

        // Each counter button shows its number and is hidden when the count is zero.
        btnLibre.setText(String.valueOf(libres));
        btnLibre.setVisibility(libres != 0 ? View.VISIBLE : View.GONE);
        btnEnParada.setText(String.valueOf(enParada));
        btnEnParada.setVisibility(enParada != 0 ? View.VISIBLE : View.GONE);
        btnDespachado.setText(String.valueOf(despachados));
        btnDespachado.setVisibility(despachados != 0 ? View.VISIBLE : View.GONE);
        btnOcupado.setText(String.valueOf(ocupados));
        btnOcupado.setVisibility(ocupados != 0 ? View.VISIBLE : View.GONE);
        btnFueraServicio.setText(String.valueOf(fueraServicio));
        btnFueraServicio.setVisibility(fueraServicio != 0 ? View.VISIBLE : View.GONE);
        btnPendientes.setText(String.valueOf(pendientes));
        btnPendientes.setVisibility(pendientes != 0 ? View.VISIBLE : View.GONE);

        visualizarInformacion();
    }

    /**
     * Redibuja los botones en función del campo ocultarBotones
     */
    private void redrawButtons() {
        // Refresh and exit buttons are hidden in both modes; logos and the action bar follow the
        // opposite of ocultarBotones, while the counter bar layEstado follows it directly.
        int visibilidad = ocultarBotones ? View.GONE : View.VISIBLE;
        btnRefrescar.setVisibility(View.GONE);
        btnSalir.setVisibility(View.GONE);
        imgLogos.setVisibility(visibilidad);
        layEstado.setVisibility(ocultarBotones ? View.VISIBLE : View.GONE);
        imgLogos.setVisibility(visibilidad);
        this.setVisibilityActionBar(!ocultarBotones);
        if (ocultarBotones) {
            visualizarInformacion();
        }
    }

    /**
     * Shows the legend as a toast only after at least one draw has built it and only while the
     * counter bar is hidden.
     */
    private void visualizarInformacion() {
        if (informacion != null && !ocultarBotones) {
            toast(informacion);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes an open taxi list, then an open service list, then leaves counter
        // mode; each of these returns false without calling the base class, and only when none
        // applies does the base class handle it.
        if (layTaxistas.getVisibility() == View.VISIBLE) {
            layTaxistas.setVisibility(View.GONE);
            return false;
        } else if (layServicios.getVisibility() == View.VISIBLE) {
            layServicios.setVisibility(View.GONE);
            return false;
        } else if (ocultarBotones) {
            ocultarBotones = !ocultarBotones;
            redrawButtons();
            return false;
        }
        return super.onBackPressed();
    }

    @Override
    public void onClick(final View vista) {
        switch (vista.getId()) {
            case R.id.imgLogo:
                ocultarBotones = !ocultarBotones;
                redrawButtons();
                break;
            case R.id.btnLibre:
                viewConductores(Taxi.ESTADO_LIBRE);
                break;
            case R.id.btnEnParada:
                viewConductores(Taxi.ESTADO_EN_PARADA);
                break;
            case R.id.btnDespachado:
                viewConductores(Taxi.ESTADO_DESPACHADO);
                break;
            case R.id.btnOcupado:
                viewConductores(Taxi.ESTADO_OCUPADO);
                break;
            case R.id.btnFueraServicio:
                viewConductores(Taxi.ESTADO_FUERA_SERVICIO);
                break;
            case R.id.btnPendientes:
                viewServicios();
                break;
            case R.id.btnMapa:
                // The map icon in a taxi row carries its row position as tag, so it indexes
                // conductores, the list on screen; the opened screen gets the taxi's service id,
                // its description as pickup, an empty floor/door and its position.
                Taxi taxi = conductores.get((Integer) vista.getTag());

                Bundle args = new Bundle();
                args.putString("idServicio", taxi.getIdServicio());
                args.putString("recogida", taxi.getDescripcion());
                args.putString("piso_puerta", "");
                args.putString("taxista", taxi.getCodigo());
                args.putDouble("latitud", taxi.getLatitud());
                args.putDouble("longitud", taxi.getLongitud());
                executeAction("Posición Servicio", ID_MAPA_SERVICIO, args);
                break;
            case R.id.btnBuscar:
                buscarTaxista();
                break;
            case R.id.btnRefrescar:
                consultarMapaEmisora(true);
                break;
            case R.id.btnSalir:
                executeAction("Back", ID_BACK);
                break;
            // Any other view id is handled by the base class.
            default:
                super.onClick(vista);
        }
    }

    /**
     * Refresca el mapa si ha pasado el tiempo de refresco
     */
    protected void actualizarLocalizacion() {
        // Same elapsed-time check the timer runs, without a progress dialog.
        if (refrescar()) {
            consultarMapaEmisora(false);
        }
    }

    /**
     * Método que devuelve true si hay que refrescar la posición de taxis
     */
    private boolean refrescar() {
        // Strict comparison: with ultimaActualizacion at 1000 and now at 16000 the difference is
        // 15000, which is not greater, so no refresh yet.
        long now = System.currentTimeMillis();
        return now - ultimaActualizacion > TIEMPO_REFRESCO;
    }

    /**
     * Consulta el mapa de la emisora
     */
    private void consultarMapaEmisora(final boolean dialogo) {
        // The timestamp is set before the task starts, so timer ticks during a slow request do not
        // launch a second one.
        if (map != null) {
            ultimaActualizacion = System.currentTimeMillis();
            executeTask(new ConsultarMapaEmisoraTask(), dialogo);
        }
    }

    /**
     * Pide el taxista a buscar y centra el mapa en él
     */
    private void buscarTaxista() {
        // Modal prompt with a text field; the search runs only when the positive button is
        // pressed.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.buscar);
        alertDialogBuilder.setMessage(R.string.taxista);

        final EditText input = new EditText(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        alertDialogBuilder.setView(input);
        alertDialogBuilder.setIcon(R.drawable.marker_taxi);
        alertDialogBuilder.setPositiveButton(R.string.buscar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                posicionarTaxista(input.getText().toString());
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Centra el mapa en los taxis cuyo código coincide o cuyo nombre contiene el texto indicado
     */
    private void posicionarTaxista(final String codigo) {
        // Matches on exact code or on a case-insensitive substring of the driver name. Each match
        // moves the camera, so with several matches the last one in the list wins. An empty input
        // matches every taxi, because indexOf of an empty string is 0.
        boolean encontrado = false;
        for (Taxi taxi : taxis) {
            if (taxi.getCodigo().equals(codigo) || taxi.getTaxista().toLowerCase().indexOf(codigo.toLowerCase()) != -1) {
                zoom = ZOOM_BUSQUEDA;
                moveTo(new LatLng(taxi.getLatitud(), taxi.getLongitud()), ZOOM_BUSQUEDA, true);
                encontrado = true;
            }
        }

        if (!encontrado) {
            toast(getString(R.string.error_no_encuentro_taxista));
        }
    }

    /**
     * Centra el mapa en el servicio indicado
     */
    private void posicionarServicio(final String idServicio) {
        // Exact id match; it is reached only from the services list, which can be opened only
        // after a result has set servicios.
        boolean encontrado = false;
        for (Servicio servicio : servicios) {
            if (servicio.getIdServicio().equals(idServicio)) {
                zoom = ZOOM_BUSQUEDA;
                moveTo(new LatLng(servicio.getLatitud(), servicio.getLongitud()), ZOOM_BUSQUEDA, true);
                encontrado = true;
            }
        }

        if (!encontrado) {
            toast(getString(R.string.error_no_encuentro_servicio));
        }
    }

    /**
     * Añade al mapa un marcador de taxi o de servicio con el color según su estado
     */
    private Marker createMarker(LatLng point, String title, boolean enParada, boolean servicio, int estado, String snippet, String subtitle) {
        // Two looks: with isMapaSinIdentificadores, plain pins coloured by hue; otherwise an
        // IconGenerator bubble holding the subtitle text. In both, a service wins over enParada,
        // which wins over estado, and a free or unlisted state keeps the default.
        MarkerOptions markerOptions;
        BitmapDescriptor icon;

        if (getBusinessBroker().isMapaSinIdentificadores()) {
            if (servicio) {
                icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW);
            } else if (enParada) {
                icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE);
            } else {
                icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
                switch (estado) {
                    case Taxi.ESTADO_DESPACHADO: //EnumEstado.DESPACHADO
                        icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET);
                        break;
                    case Taxi.ESTADO_OCUPADO: //EnumEstado.OCUPADO
                        icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE);
                        break;
                    case Taxi.ESTADO_SANCIONADO: case Taxi.ESTADO_FUERA_SERVICIO: //EnumEstado.SANCIONADO/EnumEstado.FUERA_DE_SERVICIO
                        icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
                        break;
                }
            }
            markerOptions = new MarkerOptions().position(point).title(title).icon(icon);
        } else {
            // Style codes given to IconGenerator.setStyle: service 8, at stand 4, dispatched 6,
            // busy 7, sanctioned or out of service 3, anything else 5.
            int style = 5; //taxi libre
            if (servicio) {
                style = 8;
            } else {
                if (enParada) {
                    style = 4;
                } else {
                    switch (estado) {
                        case Taxi.ESTADO_DESPACHADO:
                            /*EnumEstado.DESPACHADO*/style = 6;
                            break;
                        case Taxi.ESTADO_OCUPADO:
                            /*EnumEstado.OCUPADO*/style = 7;
                            break;
                        case Taxi.ESTADO_SANCIONADO:
                        case Taxi.ESTADO_FUERA_SERVICIO:
                            /*EnumEstado.SANCIONADO, FUERA_DE_SERVICIO*/style = 3;
                            break;
                    }
                }
            }

            Bitmap bitmap = makeIcon(style, subtitle);

            markerOptions = new MarkerOptions().position(point).title(title)
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        }
        // A null snippet leaves the marker without one.
        if (snippet != null) {
            markerOptions.snippet(snippet);
        }

        // Needs a non-null map; the only caller checks this before drawing.
        return map.addMarker(markerOptions);
    }

    /**
     * A new generator per marker; the bitmap shows the subtitle, which is the taxi's subcode or
     * the service time, in black text.
     */
    private Bitmap makeIcon(int style, String subtitle) {
        IconGenerator iconGen = new IconGenerator(getActivity());
        iconGen.setStyle(style);
        iconGen.setTextColor(Color.BLACK);
        return iconGen.makeIcon(subtitle);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Once map is set, consultarMapaEmisora stops being a no-op; a refresh skipped earlier in
        // onResume is launched by a later timer tick.
        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.setTrafficEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(true);
        MapsInitializer.initialize(getActivity());
        // When tiles finish loading, the camera jumps without animation to startPoint, or to the
        // fallback coordinates if no result has set it yet, at the current zoom.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                moveTo(new LatLng(startPoint != null ? startPoint.latitude : LATITUD,
                        startPoint != null ? startPoint.longitude : LONGITUD), zoom, false);
            }
        });
        // Tapping a taxi's info window calls its phone; a service marker matches no taxi, so its
        // info window does nothing.
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(final Marker marker) {
                Taxi taxi = null;

                Iterator<Taxi> itTaxi = taxis.iterator();
                while (taxi == null && itTaxi.hasNext()) {
                    Taxi aux = itTaxi.next();
                    if (marker.getId().equals(aux.getIdMarker())) {
                        taxi = aux;
                    }
                }

                if (taxi != null) {
                    callTo(taxi.getTelefono(), taxi.getNombre());
                }
            }
        });
    }

    /**
     * Sanctioned taxis are listed under the out-of-service button, matching how the counters group
     * them.
     */
    private void viewConductores(int estado) {
        layServicios.setVisibility(View.GONE);
        layTaxistas.setVisibility(View.VISIBLE);

        conductores = new ArrayList<Taxi>();
        for (Taxi taxi : taxis) {
            // los sancionados se listan junto a los fuera de servicio
            if (taxi.getEstado() == estado || (taxi.getEstado() == Taxi.ESTADO_SANCIONADO && estado == Taxi.ESTADO_FUERA_SERVICIO)) {
                conductores.add(taxi);
            }
        }

        // The adapter and its listeners are created once per view; onCreateView clears it so a
        // recreated view gets them again.
        if (consultarTaxisAdapter != null) {
            consultarTaxisAdapter.setTaxis(conductores);
            lstConductores.invalidate();
        } else {
            consultarTaxisAdapter = new ConsultarTaxisAdapter(conductores);
            lstConductores.setOnItemClickListener(this);
            lstConductores.setOnItemLongClickListener(this);
        }
        // setAdapter runs every time so the list rebinds to the newly filtered taxis.
        lstConductores.setAdapter(consultarTaxisAdapter);
    }

    private void viewServicios() {
        layTaxistas.setVisibility(View.GONE);
        layServicios.setVisibility(View.VISIBLE);

        // The adapter is given the current servicios reference, which each refresh replaces with a
        // new list.
        if (consultarServiciosAdapter != null) {
            consultarServiciosAdapter.setServicios(servicios);
            lstServicios.invalidate();
        } else {
            consultarServiciosAdapter = new ConsultarServiciosAdapter(servicios);
            lstServicios.setOnItemClickListener(this);
            lstServicios.setOnItemLongClickListener(this);
        }
        lstServicios.setAdapter(consultarServiciosAdapter);
    }

    // ------------------------------------------------------------------------------
    // Eventos de la lista de Taxis
    // ------------------------------------------------------------------------------

    @Override
    public void onItemClick(AdapterView<?> adView, View view, int position, long id) {
        // servicios is replaced on each refresh, so the service is taken from the list the adapter
        // is showing; conductores is the list shown.
        if (layServicios.getVisibility() == View.VISIBLE) {
            layServicios.setVisibility(View.GONE);
            Servicio servicio = (Servicio) adView.getItemAtPosition(position);
            posicionarServicio(servicio.getIdServicio());
        } else {
            layTaxistas.setVisibility(View.GONE);
            // position indexes conductores, the list built for the visible taxi list.
            Taxi taxi = conductores.get(position);
            posicionarTaxista(taxi.getCodigo());
        }
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        Log.i(getLogTag(), "onMarkerDragStart..." + marker.getPosition().latitude + "..." + marker.getPosition().longitude);
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        Log.i(getLogTag(), "onMarkerDragEnd..." + marker.getPosition().latitude + "..." + marker.getPosition().longitude);
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        // Logs whether the dragged marker belongs to a taxi from the latest draw.
        Log.i(getLogTag(), "onMarkerDrag..." + marker.getId() + " " + locateTaxiByIdMarker(marker.getId()));
    }

    private void solicitarServicio(Servicio servicio) {
        // Opens the service screen only for a service with a non-empty id, passing the service's
        // own bundle.
        if (servicio.getIdServicio().length() > 0) {
            executeAction("Ver servicios", ID_VER_SERVICIO, servicio.getBundle());
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adView, View view, int position, long id) {
        // Returning true consumes the long press, so no item click follows. A service opens its
        // detail screen; a taxi opens reservations with its driver bundle.
        if (layServicios.getVisibility() == View.VISIBLE) {
            solicitarServicio((Servicio) adView.getItemAtPosition(position));
        } else {
            Taxi taxi = conductores.get(position);
            executeAction("Consultar Reservas", ID_CONSULTAR_RESERVAS, taxi.getConductorBundle());
        }
        return true;
    }

    /**
     * Adaptador de Taxistas
     */
    public class ConsultarTaxisAdapter extends BaseAdapter {
        /**
         * Holds the list reference it is given rather than a copy; setTaxis swaps it.
         */
        private List<Taxi> conductores;

        public ConsultarTaxisAdapter(List<Taxi> taxis) {
            setTaxis(taxis);
        }

        public void setTaxis(List<Taxi> conductores) {
            this.conductores = conductores;
        }

        @Override
        public int getCount() {
            return conductores.size();
        }

        @Override
        public Object getItem(int i) {
            return conductores.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are just positions.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            ViewHolder holder;
            // Inflates a row only when there is no view to recycle; the holder caches its child
            // views in the row tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_conductor, null);
                holder = new ViewHolder();
                holder.nombre = (TextView) convertView.findViewById(R.id.nombre);
                holder.estado = (TextView) convertView.findViewById(R.id.estado);
                holder.mapa = (ImageView) convertView.findViewById(R.id.btnMapa);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Taxi taxi = conductores.get(position);

            // Alternating row backgrounds: even positions white, odd ones light grey.
            convertView.setBackgroundColor((position % 2 == 0) ? Color.WHITE : Color.LTGRAY);

            holder.nombre.setText(taxi.getTaxista());
            // Name colour follows this order: dispatched, busy, at stand, out of service or
            // sanctioned, free, otherwise black, so a taxi matching several flags gets the first.
            if (taxi.isDespachado()) {
                holder.nombre.setTextColor(Color.parseColor("#BE81F7"));
            } else if (taxi.isOcupado()) {
                holder.nombre.setTextColor(Color.parseColor("#FE9A2E"));
            } else if (taxi.isEnParada()) {
                holder.nombre.setTextColor(Color.parseColor("#5858FA"));
            } else if (taxi.isFueraDeServicio() || taxi.isSancionado()) {
                holder.nombre.setTextColor(Color.parseColor("#DF013A"));
            } else if (taxi.isLibre()) {
                holder.nombre.setTextColor(Color.parseColor("#04B404"));
            } else {
                holder.nombre.setTextColor(Color.parseColor("#000000"));
            }
            holder.estado.setText(taxi.getDescripcion());

            // Map icon only for a taxi with a non-empty service id; its tag is the row position
            // that onClick uses to index conductores.
            if (taxi.getIdServicio() != null && !taxi.getIdServicio().isEmpty()) {
                holder.mapa.setVisibility(View.VISIBLE);
                holder.mapa.setTag(position);
                holder.mapa.setOnClickListener(ConsultarMapaEmisoraFragment.this);
            } else {
                holder.mapa.setVisibility(View.GONE);
            }

            return convertView;
        }

        private class ViewHolder {
            TextView nombre;

            TextView estado;

            ImageView mapa;
        }
    }

    /**
     * Adaptador de Servicios Pendientes
     */
    public class ConsultarServiciosAdapter extends BaseAdapter {
        private List<Servicio> servicios;

        public ConsultarServiciosAdapter(List<Servicio> servicios) {
            setServicios(servicios);
        }

        public void setServicios(List<Servicio> servicios) {
            this.servicios = servicios;
        }

        @Override
        public int getCount() {
            return servicios.size();
        }

        @Override
        public Object getItem(int i) {
            return servicios.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_servicio, null);
                holder = new ViewHolder();
                holder.fecha = (TextView) convertView.findViewById(R.id.fecha);
                holder.tipoServicio = (TextView) convertView.findViewById(R.id.tipo_servicio);
                holder.tipoRequerimiento = (TextView) convertView.findViewById(R.id.tipo_requerimiento);
                holder.parada = (TextView) convertView.findViewById(R.id.parada);
                holder.nombre = (TextView) convertView.findViewById(R.id.nombre);
                holder.referencia_historial = (TextView) convertView.findViewById(R.id.referencia_historial);
                holder.recogida = (TextView) convertView.findViewById(R.id.recogida);
                holder.destino = (TextView) convertView.findViewById(R.id.destino);
                holder.taxista = (TextView) convertView.findViewById(R.id.taxista);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Servicio servicio = servicios.get(position);

            convertView.setBackgroundColor((position % 2 == 0) ? Color.WHITE : Color.LTGRAY);

            holder.fecha.setText(StringFormater.shortFormat(servicio.getFecha()));
            holder.tipoServicio.setText(servicio.getTipoServicioText());
            holder.tipoRequerimiento.setText(servicio.getTipoRequerimiento());
            // Stand text only for radio-taxi businesses; name and reference/history only for
            // transfers. Empty texts are hidden further down.
            holder.parada.setText(getBusinessBroker().isRadioTaxi()
                    ? getString(R.string.subtitulo_taxis_en_parada, servicio.getParada())
                    : "");
            holder.nombre.setText(
                    getBusinessBroker().isTransfers() && servicio.getNombre() != null ? servicio.getNombre() : "");
            holder.referencia_historial
                    .setText(getBusinessBroker().isTransfers() ? servicio.getReferenciaHistorial() : "");
            holder.recogida.setText(servicio.getRecogida() + " " + servicio.getPisoPuerta());

            // Destination row is hidden when the service has none.
            if (servicio.getDestino() != null) {
                holder.destino.setText(servicio.getDestino());
                holder.destino.setVisibility(View.VISIBLE);
            } else {
                holder.destino.setVisibility(View.GONE);
            }

            // Shows the assigned driver, or the pending label when there is none.
            if (servicio.getTaxista() != null && !servicio.getTaxista().isEmpty()) {
                holder.taxista.setText(servicio.getTaxista());
            } else {
                holder.taxista.setText(getString(R.string.pendiente));
            }

            // Both branches set all four colours, so a recycled row never keeps the blue of a
            // previous subscriber service.
            if (servicio.getAbonado().length() > 0) {
                holder.fecha.setTextColor(Color.BLUE);
                holder.parada.setTextColor(Color.BLUE);
                holder.recogida.setTextColor(Color.BLUE);
                holder.taxista.setTextColor(Color.BLUE);
            } else {
                holder.fecha.setTextColor(Color.BLACK);
                holder.parada.setTextColor(Color.BLACK);
                holder.recogida.setTextColor(Color.BLACK);
                holder.taxista.setTextColor(Color.BLACK);
            }

            // Visibility is decided after the texts are set, so any field left empty collapses.
            holder.parada.setVisibility(holder.parada.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
            holder.nombre.setVisibility(holder.nombre.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
            holder.referencia_historial.setVisibility(
                    holder.referencia_historial.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
            holder.destino.setTextColor(Color.RED);

            return convertView;
        }

        private class ViewHolder {
            TextView fecha;

            TextView tipoServicio;

            TextView tipoRequerimiento;

            TextView parada;

            TextView nombre;

            TextView referencia_historial;

            TextView recogida;

            TextView destino;

            TextView taxista;
        }
    }

    @Override
    public int getFragmentId() {
        return ID_CONSULTAR_MAPA_EMISORA;
    }

    @Override
    protected int getIdOptionsMenu() {
        return R.menu.menu_mapa_emisora;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_mapa_emisora;
    }

    @Override
    public boolean isRootFragment() {
        return false;
    }

    @Override
    public int getTitleId() {
        return R.string.titulo_fragment_mapa_emisora;
    }

    /**
     * Tarea para consultar el mapa de la emisora
     */
    class ConsultarMapaEmisoraTask extends AsyncTask<Object, Object, Map<String, Object>> {
        @Override
        protected Map<String, Object> doInBackground(final Object... params) {
            // Runs off the main thread; the broker call returns a map with taxis, servicios,
            // latitud and longitud entries.
            return getBusinessBroker().consultarMapaEmisora(null);
        }

        @Override
        protected void onPostExecute(final Map<String, Object> resultado) {
            // Both lists are replaced by each result, even when the checks below skip the redraw.
            taxis = (List<Taxi>) resultado.get("taxis");
            servicios = (List<Servicio>) resultado.get("servicios");
            if (resultado.get("latitud") != null && resultado.get("longitud") != null && resultado.get("taxis") != null) {
                // Start point rule: server coordinates unless either is exactly 0; then the first
                // taxi's position; then the fallback. E.g. latitud 0.0 with two taxis centers on
                // the first taxi.
                if (((Double) resultado.get("latitud")) != 0 && ((Double) resultado.get("longitud")) != 0) {
                    startPoint = new LatLng((Double) resultado.get("latitud"), (Double) resultado.get("longitud"));
                } else if (taxis != null && taxis.size() > 0) {
                    Taxi taxi = taxis.get(0);
                    startPoint = new LatLng(taxi.getLatitud(), taxi.getLongitud());
                } else {
                    startPoint = new LatLng(LATITUD, LONGITUD);
                }
                actualizarPosiciones();
            }

            // The progress dialog is hidden whether or not the result was drawn.
            hideDialog();
        }
    }

}

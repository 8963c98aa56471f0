/*
 * Shows a tile with a title built from a date and a bold currency amount for the current
 * distributor and account, then opens a detailed list of documents on tap. On resume or refresh,
 * AsyncRefresh calls execute() off the UI thread to read the "mutuals" table into a Container, and
 * afterExecute shows the values or hides the tile when nothing was found. A tap starts MainLoader,
 * which fills a mutuals_t.List from "mutuals_history" and links product lines from
 * "mutuals_history_products" by erp_id. A non-empty list is then shown through Rep, and each row
 * can open a TablePart dialog. The loaders hold the plugin only through WeakReference, so their
 * callbacks do nothing once it has been collected.
 */
package com.galnolor.mobile.terminals;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnolor.mobile.AsyncDataLoader;
import com.galnolor.mobile.DataLoader2;
import com.galnolor.mobile.Global;
import com.galnolor.mobile.LabelTextView;
import com.galnolor.mobile.PlainText;
import com.galnolor.mobile.Props;
import com.galnolor.mobile.R;
import com.galnolor.mobile.ReportLayout_L;
import com.galnolor.mobile.TermPlugin;
import com.galnolor.mobile.Visibility;
import com.galnolor.mobile.datatypes.packs_t;
import com.galnolor.mobile.datatypes.products_t;
import com.galnolor.mobile.datatypes.user_report_t;
import com.galnolor.mobile.dialogs.DialogBuilder;
import com.galnolor.mobile.listeners.OnAtomicClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class term_mutuals extends TermPlugin {
  private static final String CODE = "mutuals";

  /**
   * Both ids come from the terminal parameters and filter every table read below; titleFormat is
   * the string format that receives the date.
   */
  private String distr_id, account_id, titleFormat;
  private TextView text1View, text2View;
  private ProgressBar pgbarView;

  public term_mutuals(){
    super();

    distr_id = null;
    account_id = null;
    titleFormat = null;
    text1View = null;
    text2View = null;
    pgbarView = null;
  }

  @Override
  protected View onCreate(){
    View view = inflateBaseView(R.layout.plugin_text2_pgbar);
    titleFormat = getString(R.string.mutuals_title);
    // A missing key gives null, which is then passed as is to Global.compareID when rows are
    // filtered.
    distr_id = Props.get(termParams(), "distr.id", null);
    account_id = Props.get(termParams(), "account.id", null);

    text1View = (TextView) view.findViewById(R.id.text1);
    text2View = (TextView) view.findViewById(R.id.text2);
    pgbarView = (ProgressBar) view.findViewById(R.id.pgbar1);

    text2View.setTypeface(null, Typeface.BOLD);

    // Each tap starts a new MainLoader that reads both history tables again; nothing is cached
    // between taps.
    view.setOnClickListener(new OnAtomicClickListener(){
      @Override
      public void onSafeClick(View view) {
        new MainLoader(term_mutuals.this).execute();
      }
    });

    return view;
  }

  @Override
  protected void onResume(){
    refreshViewAsync();
  }

  @Override
  protected void onRefresh(){
    // Only distr.id is read again here, so account_id keeps the value it got in onCreate.
    distr_id = Props.get(termParams(), "distr.id", null);
    refreshViewAsync();
  }

  private void refreshView(Date date, Double amount) {
    text1View.setText( String.format(titleFormat, date) );
    text2View.setText( Global.fmtCurrencyL(amount) );
  }

  /**
   * A null container leaves the old texts unchanged; afterExecute then hides the whole tile
   * instead.
   */
  private void refreshView(Container container) {
    if( container != null ) {
      refreshView(container.date, container.amount);
    }
  }

  private void refreshViewAsync(){
    new AsyncRefresh(this).execute();
  }

  /**
   * The amount is hidden and the progress bar shown while the background read runs, and
   * afterExecute reverses both.
   */
  private void beforeExecute(){
    text2View.setVisibility(View.GONE);
    pgbarView.setVisibility(View.VISIBLE);
  }

  private void afterExecute(Container container){
    refreshView(container);
    text2View.setVisibility(View.VISIBLE);
    pgbarView.setVisibility(View.GONE);
    // When no matching row was found, or the load failed, the tile removes itself from the screen.
    selfVisibility(container == null ? View.GONE : View.VISIBLE);
  }

  /**
   * Runs on the worker thread of AsyncRefresh and touches no views.
   */
  private Container execute(){
    return new PlainText(baseContext(), "mutuals") {
      private Container ptr = null;

      @Override
      protected boolean onParseLine(int id, String[] cols, int length) {
        // Rows with id 0 are skipped; a row matches only if it has at least four columns and both
        // its distributor and account columns equal the current ids.
        if( id > 0 && length >= 4 && Global.compareID(distr_id, cols[0]) && Global.compareID(account_id, cols[1]) ){
          // The first match is stored and false is returned, while every row that does not match
          // returns true.
          ptr = new Container(Global.strtof(cols[2]), Global.strtodate(cols[3]));
          return false;
        }
        return true;
      }

      // A negative result from load() gives null even if a row was stored before the failure.
      Container get(){ return load() < 0 ? null : ptr; }
    }.get();
  }

  private void afterExecute(mutuals_t.List dataList){
    if( dataList == null || dataList.isEmpty() ){
      Toast.makeText(baseContext(), R.string.mutuals_empty0, Toast.LENGTH_SHORT).show();
    }else{
      switchToMainLayout(new Rep(dataList));
    }
  }

  /**
   * Runs on the worker thread of MainLoader and fills the list passed in: first the documents,
   * then their product lines, which need the documents to be indexed already.
   */
  private mutuals_t.List execute(mutuals_t.List dataList){
    Context context = baseContext();
    products_t.List products = products_t.Load(context);
    packs_t.Hash packs = packs_t.Load(context);

    new PlainText(context, "mutuals_history") {

      @Override
      protected boolean onParseLine(int id, String[] cols, int length) {
        if (id > 0 && length >= 8 && Global.compareID(distr_id, cols[0]) && Global.compareID(account_id, cols[1])) {
          mutuals_t.Data data = new mutuals_t.Data(cols[2]);
          data.erp_no = cols[3];
          // A 10-character value is parsed as a date only, any other length as a date and time;
          // shortDate also picks the display format in Row0.
          data.shortDate = (cols[4].length() == 10 ? true : false);
          if( data.shortDate ){
            data.date = Global.strtodate(cols[4]);
          }else{
            data.date = Global.strtodatetime(cols[4]);
          }
          data.amount = Global.strtof(cols[5]);
          data.incomingPayment = Global.strtob(cols[6]);
          // An empty unpaid column gives null, which Row0 treats the same as zero and shows no
          // unpaid line.
          data.unpaid = Global.isEmptyString(cols[7]) ? null : Double.valueOf(Global.strtof(cols[7]));

          dataList.add(data);
        }
        return true;
      }
    }.load();

    new PlainText(context, "mutuals_history_products") {

      @Override
      protected boolean onParseLine(int id, String[] cols, int length) {
        // Lines are filtered by distributor only; find() on the list limits them to documents
        // already loaded for this account.
        if (id > 0 && length >= 7 && Global.compareID(distr_id, cols[0])) {
          mutuals_t.Data data = dataList.find(cols[1]);
          if( data != null ){
            // The pack is looked up by the product id in column 2 and the pack id in column 3; an
            // empty pack column gives no pack.
            mutuals_t.Det det = new mutuals_t.Det( products.find(cols[2]), Global.isEmptyString(cols[3]) ? null : packs_t.find(packs, cols[2], cols[3]) );
            // Lines whose product is not found in the products table are dropped.
            if( det.prod != null ){
              det.qty = Global.strtof(cols[4]);
              det.discount = Global.strtof(cols[5]);
              det.amount = Global.strtof(cols[6]);
              data.r.add(det);
            }
          }
        }
        return true;
      }
    }.load();

    return dataList;
  }

  @Override
  public int getSupportedScreens() { return MAIN_SCREEN_ACTIVITY; }

  private static class Row0 {
    private final String dateFormat, datetimeFormat, unpaid;
    private final int defcolor, alertcolor;
    private final View baseView;
    private final TextView descrView, dateView, amountView, unpaidView;
    private final View extraView;

    Row0(Context context, View view){
      baseView = view;

      dateFormat = context.getString(R.string.locale__date);
      datetimeFormat = context.getString(R.string.locale__datetime);
      unpaid = context.getString(R.string.mutuals_unpaid);
      defcolor = context.getResources().getColor(R.color.defcolor);
      alertcolor = context.getResources().getColor(R.color.alertcolor);

      descrView = (TextView) view.findViewById(R.id.descr);
      dateView = (TextView) view.findViewById(R.id.date);
      amountView = (TextView) view.findViewById(R.id.amount);
      unpaidView = (TextView) view.findViewById(R.id.unpaid);
      extraView = view.findViewById(R.id.ln0);
    }

    /**
     * Alternates row backgrounds by position, for example index 0 gets the even drawable and index
     * 1 the odd one.
     */
    void set(mutuals_t.Data data, int index){
      LabelTextView.set(descrView, data.erp_no);
      LabelTextView.set(dateView, String.format(data.shortDate ? dateFormat : datetimeFormat, data.date));
      LabelTextView.set(amountView, Global.fmtCurrencyL(data.amount));
      // Null or zero unpaid gives a null label, and the ln0 view is hidden in the same cases.
      LabelTextView.set(unpaidView, (data.unpaid != null && data.unpaid != 0f) ? String.format(unpaid, Global.fmtCurrencyL(data.unpaid)) : null );

      Visibility.set(extraView, (data.unpaid == null || data.unpaid == 0f) ? View.GONE : View.VISIBLE);

      // Incoming payments show their amount in the alert colour, all other documents in the
      // default colour.
      amountView.setTextColor( (data.incomingPayment) ? (alertcolor) : (defcolor) );

      baseView.setBackgroundResource(index % 2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even);
    }
  }

  private static class Row1 {
    private final View baseView;
    private final TextView descrView, qtyView, packView, discountView, amountView;
    private final String dash;

    Row1(Context context, View view){
      baseView = view;
      dash = context.getString(R.string.dash);

      descrView = (TextView) view.findViewById(R.id.descr);
      qtyView = (TextView) view.findViewById(R.id.qty);
      packView = (TextView) view.findViewById(R.id.pack);
      discountView = (TextView) view.findViewById(R.id.discount);
      amountView = (TextView) view.findViewById(R.id.amount);
    }

    void set(mutuals_t.Det det, int index){
      LabelTextView.set(descrView, det.prod.descr);
      LabelTextView.set(packView, (det.pack == null ? dash : det.pack.descr ));
      // Without a pack, quantity is formatted with 0 decimals; otherwise with the pack's
      // precision.
      LabelTextView.set(qtyView, Global.fmtDoubleL(det.qty, det.pack == null ? 0 : det.pack.precision));
      // A zero discount shows the dash string instead of a formatted value.
      LabelTextView.set(discountView, (det.discount == 0f ? dash : Global.fmtDiscountL(det.discount)));
      LabelTextView.set(amountView, Global.fmtCurrencyL(det.amount));

      baseView.setBackgroundResource(index % 2 != 0 ? R.drawable.bg_trow_odd : R.drawable.bg_trow_even);
    }
  }

  /**
   * Holds the document list, its product lines and the erp_id index that links the two tables.
   */
  private static class mutuals_t {
    static class List extends ArrayList<Data> {
      /**
       * The map is keyed by erp_id and kept in step with the list by add and clear; for a
       * duplicate erp_id the later document replaces the earlier one in the map, while both stay
       * in the list.
       */
      private final HashMap<String, Data> index = new HashMap<String, Data>();

      Data find(String erp_id) {
        return index.get(erp_id);
      }

      @Override
      public boolean add(Data object) {
        index.put(object.erp_id, object);
        return super.add(object);
      }

      @Override
      public void clear() {
        index.clear();
        super.clear();
      }
    }

    static class Det {
      final packs_t.Data pack;
      final products_t.Data prod;
      double qty, discount, amount;

      Det(products_t.Data prod, packs_t.Data pack){
        qty = discount = amount = 0f;
        this.prod = prod;
        this.pack = pack;
      }
    }

    static class Data {
      final String erp_id;
      final ArrayList<Det> r;
      Date date;
      Double unpaid, amount;
      String erp_no;
      boolean shortDate, incomingPayment;

      Data(String erp_id){
        shortDate = incomingPayment = false;
        unpaid = amount = null;
        erp_no = null;
        date = null;

        this.erp_id = erp_id;
        r = new ArrayList<Det>();
      }
    }
  }

  private static class Container {
    final Double amount;
    final Date date;

    Container(Double amount, Date date) {
      this.amount = amount;
      this.date = date;
    }
  }

  /**
   * Builds a dialog that lists one document's product lines, with this object acting as both the
   * list adapter and the cancel-button listener.
   */
  private static class TablePart extends BaseAdapter implements Dialog.OnClickListener {
    private final ArrayList<mutuals_t.Det> dataList;
    private final LayoutInflater inflater;
    private final Context ctx;
    private final Dialog dialog;

    TablePart(Context ctx, LayoutInflater inflater, mutuals_t.Data data){
      this.ctx = ctx;
      this.inflater = inflater;
      this.dataList = data.r;

      View view = inflater.inflate(R.layout.dialog_list, null);
      ListView listView = (ListView) view.findViewById(R.id.listView);

      dialog = new DialogBuilder(ctx)
          .setTitle(data.erp_no)
          .setView(view)
          .setNegativeButton(R.string.cancel, this)
          .create();

      // The adapter is attached after the dialog is built; the dialog is shown only when show() is
      // called.
      listView.setAdapter(this);
    }

    @Override
    public int getCount() {
      return dataList.size();
    }

    @Override
    public Object getItem(int position) {
      return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public boolean isEnabled(int position) {
      // Rows are display only and cannot be clicked.
      return false;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
      // Recycled row views carry their Row1 holder in the tag, so findViewById runs only once per
      // inflated view.
      Row1 lv;
      if (view == null) {
        view = inflater.inflate(R.layout.term_mutuals_row1, parent, false);
        lv = new Row1(ctx, view);
        view.setTag(lv);
      } else {
        lv = (Row1) view.getTag();
      }
      lv.set( dataList.get(position), position );
      return view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
    }

    void show(){
      dialog.show();
    }
  }

  /**
   * Full-screen report over the loaded documents; the caller creates it only for a non-empty list.
   */
  private class Rep extends ReportLayout_L {
    private final mutuals_t.List dataList;
    private final user_report_t user_report;

    Rep(mutuals_t.List dataList){
      super(baseContext(), layoutInflater(), R.string.mutuals_caption, dataList.size());
      user_report = user_report_t.getInstance(context, globalParams(), termParams(), CODE);
      this.dataList = dataList;
    }

    @Override
    public void onBackPressed(){
      // The user report is compiled with the current time and location before the main layout is
      // restored.
      user_report.compile(new Date(), myLoc().get());
      switchToMainLayout();
    }

    @Override
    public int getCount() {
      return (dataList == null) ? (0) : (dataList.size());
    }

    @Override
    public Object getItem(int position) {
      return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public boolean isEnabled(int position){
      return true;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
      Row0 lv;
      if (view == null) {
        view = inflater.inflate(R.layout.term_mutuals_row0, parent, false);
        lv = new Row0(context, view);
        view.setTag(lv);
      } else {
        lv = (Row0) view.getTag();
      }
      lv.set( dataList.get(position), position );
      return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
      // Documents with no product lines show a toast instead of an empty dialog.
      mutuals_t.Data data = (mutuals_t.Data) getItem(position);
      if( ! data.r.isEmpty() ){
        new TablePart(context, inflater, data).show();
      }else{
        Toast.makeText(context, R.string.mutuals_empty1, Toast.LENGTH_SHORT).show();
      }
    }
  }

  private static class AsyncRefresh extends AsyncDataLoader<Container> {
    private final WeakReference<term_mutuals> ref;

    AsyncRefresh(term_mutuals ptr){
      super(ptr.baseContext());
      ref = new WeakReference<term_mutuals>(ptr);
    }

    @Override
    protected void onPreExecute(){
      term_mutuals ptr = ref.get();
      if(ptr != null){ ptr.beforeExecute(); }
    }

    @Override
    protected Container doInBackground(){
      term_mutuals ptr = ref.get();
      // If the plugin is already gone, null is returned, and onPostExecute then has no plugin to
      // update.
      return ( ptr == null ) ? ( null ) : ( ptr.execute() );
    }

    @Override
    protected void onPostExecute(Container result){
      term_mutuals ptr = ref.get();
      if(ptr != null){ ptr.afterExecute(result); }
    }
  }

  private static class MainLoader extends DataLoader2<mutuals_t.List> {
    private final WeakReference<term_mutuals> ref;

    private MainLoader(term_mutuals ptr){
      super(ptr.baseContext());
      ref = new WeakReference<term_mutuals>(ptr);
    }

    @Override
    protected mutuals_t.List doInBackground(){
      term_mutuals ptr = ref.get();
      // A fresh list is passed each time, so results from earlier taps are never mixed in.
      return ( ptr == null ) ? ( null ) : ( ptr.execute( new mutuals_t.List() ) );
    }

    @Override
    protected void onPostExecute(mutuals_t.List result){
      term_mutuals ptr = ref.get();
      if(ptr != null){ ptr.afterExecute(result); }
      super.onPostExecute(result);
    }
  }
}

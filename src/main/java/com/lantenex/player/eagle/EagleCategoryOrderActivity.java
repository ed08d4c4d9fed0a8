/*
 * Lets the user reorder the categories of one content section and save that order. The screen
 * opens on a chooser with three cards for types 0, 1 and 2. Picking one loads an editable list
 * through EagleCategoryOrder, where the user selects a row, shifts it with the move buttons, then
 * saves or resets to the server order. The fields type and selected hold the shared state: type is
 * -1 while the chooser shows, and selected indexes into categories or is -1. Every screen is built
 * in code on a fresh basePage and installed with setContentView, and Words supplies the strings
 * for the device language.
 */
package com.lantenex.player.eagle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public final class EagleCategoryOrderActivity extends Activity {
    /**
     * BLUE fills primary buttons, BLUE_LIGHT marks focus, press and headings, and PANEL fills
     * secondary buttons.
     */
    private static final int BLUE = Color.rgb(32,184,194), BLUE_LIGHT = Color.rgb(200,248,250), PANEL = Color.rgb(11,45,53);
    private Words words;
    /**
     * type is -1 on the chooser and 0, 1 or 2 in the editor; selected stays -1 until a row is
     * clicked or focused.
     */
    private int type = -1, selected = -1;
    /**
     * Kept in the order the user sees, reordered in place by move and passed as is to
     * EagleCategoryOrder.save.
     */
    private ArrayList<Object> categories = new ArrayList<Object>();
    private CategoryAdapter adapter;
    private ListView listView;
    private TextView status;
    private FrameLayout root;

    /**
     * Returns the same localized title the chooser shows, resolved from the given context's
     * language.
     */
    public static String label(Context context) { return Words.from(context).title; }
    public static void open(Activity activity) {
        // A null or finishing caller is ignored, so nothing is started from a context that is
        // going away.
        if (activity == null || activity.isFinishing()) return;
        activity.startActivity(new Intent(activity, EagleCategoryOrderActivity.class));
    }

    @Override public void onCreate(Bundle state) {
        // Always starts on the chooser; the saved bundle is not read, so a recreated activity
        // comes back to the chooser.
        super.onCreate(state); words = Words.from(this); getWindow().setStatusBarColor(Color.BLACK); showTypeChooser();
    }

    /**
     * From an editor, back returns to the chooser without saving; only from the chooser does it
     * close the activity.
     */
    @Override public void onBackPressed() { if (type >= 0) showTypeChooser(); else super.onBackPressed(); }

    private void showTypeChooser() {
        // Resetting type to -1 is what makes the next back press leave the activity.
        type = -1; selected = -1; root = basePage(words.title);
        LinearLayout buttons = new LinearLayout(this); buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER); buttons.setPadding(dp(70), dp(60), dp(70), dp(85));
        // The top margin keeps the cards below the 90 dp header that basePage
        // adds.
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); p.topMargin = dp(90); root.addView(buttons, p);
        // The int passed here is the section type handed to showEditor and on to
        // EagleCategoryOrder.
        buttons.addView(typeButton(words.live, EagleCategoryOrder.LIVE), cardParams());
        buttons.addView(typeButton(words.movies, EagleCategoryOrder.MOVIES), cardParams());
        buttons.addView(typeButton(words.series, EagleCategoryOrder.SERIES), cardParams());
        // Focus goes to the first card so arrow-key navigation has a starting point.
        setContentView(root); buttons.getChildAt(0).requestFocus();
    }

    private Button typeButton(String label, final int value) {
        Button b = button(label, true, 26); b.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ showEditor(value); }}); return b;
    }
    private LinearLayout.LayoutParams cardParams() {
        // Zero width with weight 1 splits the row equally among the three cards.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(190), 1); p.setMargins(dp(14), dp(12), dp(14), dp(12)); return p;
    }

    private void showEditor(int newType) {
        // Reloads from EagleCategoryOrder each time, so moves not saved before leaving are lost.
        type = newType; selected = -1; categories = EagleCategoryOrder.loadEditable(this, type);
        root = basePage(words.typeTitle(type)); LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.HORIZONTAL); body.setPadding(dp(34), dp(8), dp(34), dp(25));
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); bp.topMargin = dp(92); root.addView(body, bp);

        listView = new ListView(this); listView.setDividerHeight(dp(8)); listView.setSelector(android.R.color.transparent); listView.setVerticalScrollBarEnabled(true);
        adapter = new CategoryAdapter(); listView.setAdapter(adapter);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1); lp.setMargins(0,0,dp(22),0); body.addView(listView, lp);

        LinearLayout actions = new LinearLayout(this); actions.setOrientation(LinearLayout.VERTICAL);
        actions.setGravity(Gravity.CENTER); actions.setPadding(dp(10), dp(10), dp(10), dp(10)); actions.setBackground(panelBackground());
        body.addView(actions, new LinearLayout.LayoutParams(dp(285), -1));

        // The status text fills the weight-1 space above the buttons and starts with the empty
        // notice or the selection hint; updateStatus replaces it once a row is chosen.
        status = text(categories.isEmpty() ? words.empty : words.selectHint, 16, Color.LTGRAY, false); status.setGravity(Gravity.CENTER);
        status.setPadding(dp(12), dp(5), dp(12), dp(5)); actions.addView(status, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        Button up = button(words.moveUp, false, 19); up.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ move(-1); }});
        actions.addView(up, controlParams());
        Button down = button(words.moveDown, false, 19); down.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ move(1); }});
        actions.addView(down, controlParams());
        Button save = button(words.save, true, 19); save.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            // Saves the list in its current order for this type, then closes the whole activity
            // rather than returning to the chooser.
            EagleCategoryOrder.save(EagleCategoryOrderActivity.this, type, categories);
            Toast.makeText(EagleCategoryOrderActivity.this, words.saved, Toast.LENGTH_SHORT).show(); finish();
        }});
        actions.addView(save, controlParams());
        Button reset = button(words.reset, false, 18); reset.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ confirmReset(); }});
        actions.addView(reset, controlParams());

        // The list gets focus only when it has rows.
        setContentView(root); if (!categories.isEmpty()) listView.requestFocus();
    }

    private LinearLayout.LayoutParams controlParams() { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58)); p.setMargins(0, dp(5), 0, dp(5)); return p; }
    /**
     * Moves the selected category one step by swapping it with its neighbour, and selected follows
     * the item so repeated presses keep moving it. Example: with 5 items and selected 4, move(1)
     * gives target 5, which is out of range, so nothing changes; move(-1) swaps items 4 and 3 and
     * selected becomes 3.
     */
    private void move(int offset) {
        if (selected < 0 || categories.isEmpty()) { Toast.makeText(this, words.selectHint, Toast.LENGTH_SHORT).show(); return; }
        int target = selected + offset; if (target < 0 || target >= categories.size()) return;
        // notifyDataSetChanged rebuilds the rows so their captured positions and highlight match
        // the new order, and setSelection scrolls the moved item into view.
        Collections.swap(categories, selected, target); selected = target; adapter.notifyDataSetChanged(); listView.setSelection(selected); updateStatus();
    }
    private void select(int position) { selected = position; adapter.notifyDataSetChanged(); updateStatus(); }
    /**
     * Shows the 1-based position above the name, so selected 2 of 10 gives "3 / 10"; an
     * out-of-range index leaves the text as it was.
     */
    private void updateStatus() { if (status != null && selected >= 0 && selected < categories.size()) status.setText((selected + 1) + " / " + categories.size() + "\n" + EagleCategoryOrder.name(categories.get(selected))); }
    private void confirmReset() {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(words.reset).setMessage(words.resetMessage)
            .setNegativeButton(words.cancel, null)
            .setPositiveButton(words.reset, new DialogInterface.OnClickListener(){ public void onClick(DialogInterface d,int w){
                // Rebuilding the editor reloads the categories and clears the selection.
                EagleCategoryOrder.reset(EagleCategoryOrderActivity.this, type); showEditor(type);
                Toast.makeText(EagleCategoryOrderActivity.this, words.resetDone, Toast.LENGTH_SHORT).show();
            }}).create();
        // Styling runs after show because the dialog's message view and buttons exist only then;
        // any failure is swallowed and the dialog stays usable with default styling.
        dialog.show(); try {
            if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(panelBackground());
            TextView msg = dialog.findViewById(android.R.id.message); if (msg != null) msg.setTextColor(Color.WHITE);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(BLUE_LIGHT);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
        } catch (Throwable ignored) {}
    }

    private FrameLayout basePage(String title) {
        // getIdentifier returns 0 when the drawable is absent, so the page falls back to plain
        // black and the logo stays empty.
        FrameLayout page = new FrameLayout(this); int bg = resource("drawable","background_eagle");
        if (bg != 0) page.setBackgroundResource(bg); else page.setBackgroundColor(Color.BLACK);
        // A black overlay at alpha 180 of 255 darkens the background image under the content.
        View shade = new View(this); shade.setBackgroundColor(Color.argb(180,0,0,0));
        page.addView(shade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout top = new FrameLayout(this); top.setPadding(dp(32), dp(12), dp(32), dp(8));
        page.addView(top, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(90), Gravity.TOP));
        // The on-screen back button runs the same logic as the system back key.
        Button back = button(words.back, false, 18); back.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ onBackPressed(); }});
        top.addView(back, new FrameLayout.LayoutParams(dp(155), dp(54), Gravity.START|Gravity.CENTER_VERTICAL));
        TextView heading = text(title, 28, BLUE_LIGHT, true); heading.setGravity(Gravity.CENTER); top.addView(heading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView logo = new ImageView(this); int id = resource("drawable","home_logo_eagle_transparent");
        if (id != 0) logo.setImageResource(id); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        top.addView(logo, new FrameLayout.LayoutParams(dp(190), dp(66), Gravity.END|Gravity.CENTER_VERTICAL));
        return page;
    }
    private Button button(String t, boolean primary, float s) {
        Button b = new Button(this); b.setText(t); b.setTextSize(s); b.setAllCaps(false); b.setGravity(Gravity.CENTER); b.setSingleLine(true);
        b.setPadding(dp(12),0,dp(12),0); b.setTypeface(Typeface.DEFAULT, Typeface.BOLD); b.setBackground(selector(primary));
        // ColorStateList takes the first matching state set, so the empty set must stay last as
        // the default. Text is black on focused or pressed buttons, white on unfocused secondary
        // ones and black on unfocused primary ones.
        b.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_focused},{android.R.attr.state_pressed},{}}, new int[]{Color.BLACK,Color.BLACK,primary?Color.BLACK:Color.WHITE})); return b;
    }
    private TextView text(String v,float s,int c,boolean b){TextView t=new TextView(this);t.setText(v);t.setTextSize(s);t.setTextColor(c);t.setTypeface(Typeface.DEFAULT,b?Typeface.BOLD:Typeface.NORMAL);return t;}
    /**
     * The empty state comes last because a StateListDrawable uses the first match. Focus and press
     * share the light fill; only the default fill and border differ between primary and secondary.
     */
    private StateListDrawable selector(boolean primary){StateListDrawable s=new StateListDrawable();s.addState(new int[]{android.R.attr.state_focused},box(BLUE_LIGHT,BLUE_LIGHT,14));s.addState(new int[]{android.R.attr.state_pressed},box(BLUE_LIGHT,BLUE_LIGHT,14));s.addState(new int[0],box(primary?BLUE:PANEL,primary?BLUE_LIGHT:BLUE,14));return s;}
    private GradientDrawable panelBackground(){return box(Color.rgb(10,10,10),BLUE,18);}
    /**
     * The stroke is at least one pixel in case dp(2) rounds to 0 on a very low density.
     */
    private GradientDrawable box(int fill,int stroke,int r){GradientDrawable d=new GradientDrawable();d.setColor(fill);d.setCornerRadius(dp(r));d.setStroke(Math.max(1,dp(2)),stroke);return d;}
    private int resource(String type,String name){return getResources().getIdentifier(name,type,getPackageName());}
    /**
     * Converts dp to pixels with rounding; at density 1.5, dp(90) becomes 135.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}

    /**
     * Reads directly from the activity's categories and selected fields, so it keeps no data of
     * its own.
     */
    private final class CategoryAdapter extends BaseAdapter {
        @Override public int getCount(){ return categories.size(); }
        @Override public Object getItem(int p){ return categories.get(p); }
        /**
         * Ids follow the position, not the category, so they change when rows are swapped.
         */
        @Override public long getItemId(int p){ return p; }
        @Override public View getView(final int position, View convert, ViewGroup parent) {
            // A new Button is built on every call; convert is not reused. The label puts the
            // 1-based number before the category name.
            Button row = button((position + 1) + "    " + EagleCategoryOrder.name(categories.get(position)), false, 18);
            row.setGravity(Gravity.START|Gravity.CENTER_VERTICAL); row.setSingleLine(true); row.setEllipsize(TextUtils.TruncateAt.END);
            // The selected row gets the PANEL-coloured box with a light border in place of the
            // state selector.
            row.setPadding(dp(24),0,dp(24),0); if (position == selected && !row.isFocused()) row.setBackground(box(PANEL,BLUE_LIGHT,14));
            row.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ select(position); }});
            // Focus also selects, so moving through the list with arrow keys updates selected and
            // the status without a click.
            row.setOnFocusChangeListener(new View.OnFocusChangeListener(){ public void onFocusChange(View v,boolean f){ if(f){selected=position;updateStatus();}}});
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(62))); return row;
        }
    }
    private static final class Words {
        final String title, live, movies, series, moveUp, moveDown, save, reset, back, cancel, selectHint, empty, saved, resetMessage, resetDone;
        Words(String title,String live,String movies,String series,String moveUp,String moveDown,String save,String reset,String back,String cancel,String selectHint,String empty,String saved,String resetMessage,String resetDone){
            this.title=title;this.live=live;this.movies=movies;this.series=series;this.moveUp=moveUp;this.moveDown=moveDown;this.save=save;this.reset=reset;this.back=back;this.cancel=cancel;this.selectHint=selectHint;this.empty=empty;this.saved=saved;this.resetMessage=resetMessage;this.resetDone=resetDone;
        }
        /**
         * 0 maps to live, 1 to movies and any other value to series, joined to the title with a
         * dash.
         */
        String typeTitle(int type){return title+" - "+(type==EagleCategoryOrder.LIVE?live:type==EagleCategoryOrder.MOVIES?movies:series);}
        static Words from(Context c){
            // The default locale is only a fallback; the context's configured language is used
            // whenever it can be read.
            String l=Locale.getDefault().getLanguage(); try{l=c.getResources().getConfiguration().locale.getLanguage();}catch(Throwable ignored){}
            if("ar".equals(l)) return new Words("ترتيب التصنيفات","البث المباشر","الأفلام","المسلسلات","تحريك للأعلى","تحريك للأسفل","حفظ الترتيب","افتراضي","رجوع","إلغاء","اختر تصنيفًا من القائمة","لا توجد تصنيفات متاحة","تم حفظ الترتيب","هل تريد استعادة ترتيب السيرفر لهذا القسم؟","تمت استعادة ترتيب السيرفر");
            if("pt".equals(l)) return new Words("Ordenar categorias","TV ao vivo","Filmes","Séries","Mover para cima","Mover para baixo","Salvar ordem","Restaurar servidor","Voltar","Cancelar","Selecione uma categoria","Nenhuma categoria disponível","Ordem salva","Restaurar a ordem do servidor?","Ordem restaurada");
            if("fr".equals(l)) return new Words("Trier les catégories","TV en direct","Films","Séries","Monter","Descendre","Enregistrer","Ordre du serveur","Retour","Annuler","Sélectionnez une catégorie","Aucune catégorie disponible","Ordre enregistré","Restaurer l’ordre du serveur ?","Ordre restauré");
            if("es".equals(l)) return new Words("Ordenar categorías","TV en vivo","Películas","Series","Subir","Bajar","Guardar orden","Orden del servidor","Volver","Cancelar","Selecciona una categoría","No hay categorías","Orden guardado","¿Restaurar el orden del servidor?","Orden restaurado");
            if("tr".equals(l)) return new Words("Kategorileri sırala","Canlı TV","Filmler","Diziler","Yukarı taşı","Aşağı taşı","Sırayı kaydet","Sunucu sırası","Geri","İptal","Bir kategori seçin","Kategori bulunamadı","Sıra kaydedildi","Sunucu sırası geri yüklensin mi?","Sıra geri yüklendi");
            if("el".equals(l)) return new Words("Ταξινόμηση κατηγοριών","Ζωντανή TV","Ταινίες","Σειρές","Μετακίνηση πάνω","Μετακίνηση κάτω","Αποθήκευση","Σειρά διακομιστή","Πίσω","Ακύρωση","Επιλέξτε κατηγορία","Δεν υπάρχουν κατηγορίες","Η σειρά αποθηκεύτηκε","Επαναφορά σειράς διακομιστή;","Η σειρά επαναφέρθηκε");
            if("sk".equals(l)) return new Words("Zoradiť kategórie","Živá TV","Filmy","Seriály","Posunúť hore","Posunúť dole","Uložiť poradie","Poradie servera","Späť","Zrušiť","Vyberte kategóriu","Žiadne kategórie","Poradie uložené","Obnoviť poradie servera?","Poradie obnovené");
            if("da".equals(l)) return new Words("Sorter kategorier","Live TV","Film","Serier","Flyt op","Flyt ned","Gem rækkefølge","Serverrækkefølge","Tilbage","Annuller","Vælg en kategori","Ingen kategorier","Rækkefølge gemt","Gendan serverens rækkefølge?","Rækkefølge gendannet");
            if("it".equals(l)) return new Words("Ordina categorie","TV in diretta","Film","Serie","Sposta su","Sposta giù","Salva ordine","Ordine server","Indietro","Annulla","Seleziona una categoria","Nessuna categoria","Ordine salvato","Ripristinare l’ordine del server?","Ordine ripristinato");
            // Any language not matched above gets the English strings.
            return new Words("Category order","Live TV","Movies","Series","Move up","Move down","Save order","Restore server order","Back","Cancel","Select a category","No categories available","Order saved","Restore the server order for this section?","Server order restored");
        }
    }
}

/*
 * Builds one complete HTML page for a cube, as a single string, for display in an Android WebView.
 * The constructor does all the work: it indexes the category tree, writes the head and styles,
 * then appends one block per ingredient. For a cube (isCube true) it then adds the similar-cube
 * grid and the collapsible category, tag and comment sections, and closes with inline jQuery that
 * drives them. For anything else it closes with a plain footer. Sections are joined in a fixed
 * order, because the opening markup leaves a container div open that only the footer or script
 * block closes, and getHtml returns the finished string.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Categories;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.Gallery;
import com.tortedex.beqbe.model.GalleryItem;
import com.tortedex.beqbe.model.Ingredient;
import com.tortedex.beqbe.model.LinkPreview;
import com.tortedex.beqbe.model.ListingItems;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.utils.MediaTypes;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Each instance builds its page once, in the constructor; the result is read back through getHtml,
 * and no later call changes it.
 */
public class CubeHtmlBuilder {

    /**
     * The cube whose ingredients, related cubes, tags, category ids and comment count fill every
     * section.
     */
    private final Cube cube;
    /**
     * Used for string and color resources and to reach the profile controller when the comment
     * template is built.
     */
    private final Context context;
    /**
     * Grows by string concatenation in the constructor, in section order, and is never changed
     * after the constructor returns.
     */
    private String html;
    /**
     * Only tested for emptiness: an empty or null token makes the send-comment button open a login
     * dialog and leaves out the addMessageTolist script function.
     */
    private final String userToken;

    /**
     * The category index must be built before any section is appended, because the category
     * section looks up every path in it. With isCube false, only the styles, the ingredients and
     * the footer are written.
     */
    public  CubeHtmlBuilder(Context context, Cube cube, Categories categories, String userToken, boolean isCube) {
        this.context = context;
        this.cube = cube;
        this.userToken = userToken;

        indexCategories(categories);

        //Basic html content
        this.html = buildStyles();

        //Ingredients
        if (cube.ingredients.size() > 0) {
            // Ingredients are rendered in list order. An ingredient with an empty kind, or with
            // the kind title, subtitle or header, adds nothing to the page.
            for (Ingredient ingredient : cube.ingredients) {
                //Return different html code depending on the ingredient kind
                if (!TextUtils.isEmpty(ingredient.kind) && !ingredient.kind.equals("title")&& !ingredient.kind.equals("subtitle") && !ingredient.kind.equals("header")) {
                    // buildIngredient returns an empty string when an ingredient lacks the data
                    // its kind needs, so that ingredient leaves no trace in the page.
                    this.html += buildIngredient(ingredient);
                }
            }
        }

        //Similar qubes
        if(isCube && !cube.similar_qubes.isEmpty()){
            // Only written for cubes that have at least one similar cube. Its grid uses the
            // similar-qubes CSS rules from buildStyles.
            this.html += buildSimilarQubes();
        }

        //Categories
        if(isCube && !cube.category_ids.isEmpty() && null != categories && !categories.isEmpty()){
            // Needs both category ids on the cube and a non-empty category list. Otherwise
            // getCategoryPath would find nothing in the index and the links would have no text.
            this.html += buildCategoriesSection();
        }

        //Tags
        if(isCube && !cube.tag_list.isEmpty()){
            // Tags are appended after categories, so on the page the tag block sits below the
            // category block.
            this.html += buildTagsSection();
        }

        //Comments: the section the page's scripts and styles address
        if(isCube) {
            // The comment block is always added for cubes, even when the count is zero, because it
            // holds the textarea and send button that the script binds to.
            this.html += buildCommentsSection();
        }

        //Footer content
        if(isCube) {
            // Cubes end with the script block, which carries its own closing container div and
            // closing body and html tags. Other pages end with the plain footer, which closes the
            // same tags.
            this.html += buildScripts();
        }else{
            this.html += buildFooter();
        }
    }

    /**
     * Maps every category id in the tree, parents and leaves alike, to its Category. The map is
     * empty, never null, when no categories are passed.
     */
    public Map<Integer, Category> categoriesById;

    /**
     * A fresh map is created on every call, so calling this again would drop the earlier index.
     */
    private void indexCategories(Categories categories) {
        categoriesById = new HashMap<>();
        if (categories == null) return;

        for (Category category : categories) {
            // Each top-level category is walked with all of its descendants, so a category nested
            // at any depth can be found by id.
            indexCategory(category, categoriesById);
        }
    }

    /**
     * Depth-first recursion. Children are stored before their parent, and every node is stored,
     * whether or not it has children. When two categories share an id, the one stored later
     * replaces the earlier.
     */
    private void indexCategory(Category category, Map<Integer, Category> categoriesById) {
        if (category.children == null || category.children.isEmpty()) {  // leaf category
            categoriesById.put(category.id, category);
        } else {
            for (Category child : category.children) {
                indexCategory(child, categoriesById);
            }
            // Parents are indexed too, so getCategoryPath can walk up the parentId chain past the
            // leaf.
            categoriesById.put(category.id, category);
        }
    }

    /**
     * Returns full path of a category, walking up through its parents.
     */
    private String getCategoryPath(int categoryId) {
        String path = "";
        // The language set for content in MediaTypes wins. The device locale's language is used
        // only when that value is empty.
        String lang = MediaTypes.contentLanguage.isEmpty() ? Locale.getDefault().getLanguage() : MediaTypes.contentLanguage;
        for(Integer curr = categoryId; curr != null;) {
            // The loop ends either at a null parentId or at the first id that is not in the index.
            Category category = categoriesById.get(curr);
            if (category == null)  return path;
            if (path.isEmpty()) {
                // Each name falls back from the chosen language, to English, to the category's
                // plain name, so a category with no translations still shows its name.
                path = category.translations.get(lang);
                if (path == null) path = category.translations.get("en");
                if (path == null) path = category.name;
            } else {
                String translation = category.translations.get(lang);
                if (translation == null) translation = category.translations.get("en");
                if (translation == null) translation = category.name;
                // Existing path text sits to the right, so the root ends up first and segments are
                // joined with " / ".
                path = translation.concat(" / ").concat(path);
            }

            curr = category.parentId;
        }
        return path;
    }


    /**
     * The badge shows how many category ids the cube has. The link list starts hidden, because the
     * cat-list row has display:none in buildStyles, and the click handler in buildScripts shows
     * and hides it.
     */
    private String buildCategoriesSection() {
        StringBuilder html = new StringBuilder();
        html.append("<div class=\"row\">");
        html.append("<div class=\"col-xs-12\">");
        html.append("<div class=\"categories\">");
        html.append("<div class=\"row\">");
        html.append("<div class=\"col-xs-12\">");
        html.append("<p class=\"pimg\"><img src=\"file:///android_asset/ic_categories_off.png\"/>");
        html.append("<span>(");
        html.append(cube.category_ids.size());
        html.append(")</span>");
        html.append("</p>");
        html.append("</div>");
        html.append("</div>");
        html.append("<div class=\"row cat-list\">");
        html.append("<div class=\"col-xs-12\">");
        html.append("<ul>");
        // The counter is advanced inside the body so that the separator test can look ahead. With
        // three ids, a middle dot follows the first and second link but not the third.
        for(int i = 0; i<cube.category_ids.size(); ){
            html.append("<li>");
            html.append("<a href=\"custom:///category-");
            html.append(cube.category_ids.get(i));
            html.append("\">");
            // The path is HTML-encoded because category names come from the model and could
            // contain markup characters.
            html.append(escapeHtml(getCategoryPath(cube.category_ids.get(i))));
            html.append("</a>");
            i++;
            if(i<cube.category_ids.size()){
                html.append("<span>\u00b7</span>");
            }
            html.append("</li>");
        }
        html.append("</ul>");
        html.append("</div>");
        html.append("</div>");
        html.append("</div>");
        html.append("</div>");
        html.append("</div>");

        return html.toString();
    }





    /**
     * The comments-list-inner div starts empty. addMessageTolist in the script block prepends new
     * entries to it, and the textarea's id user-com is what the script reads the typed comment
     * from.
     */
    private String buildCommentsSection() {
        StringBuilder html = new StringBuilder();
        html.append("<div class=\"row\">");
        html.append("<div class=\"col-xs-12\">");
        html.append("<div class=\"comments\">");
        html.append("<p class=\"pimg\"><img src=\"file:///android_asset/ic_comments_off.png\"/>");
        html.append("<span>(");
        // Sets the starting badge count. The script's numComs starts from the same value, so the
        // badge stays in step when addMessageTolist raises it.
        html.append(cube.comments_count);
        html.append(")</span>");
        html.append("</p>");
        html.append("<div class=\"row comments-list\">");
        html.append("<div class=\"col-xs-12\">");
        html.append("<div class=\"comments-list-inner\"></div>");
        html.append("<div class=\"comment-input\">");
        // On focus the textarea calls ok.resizeWebView(), a global the page script expects to find
        // at run time.
        html.append("<textarea id=\"user-com\" onfocus=\"ok.resizeWebView()\"></textarea>");
        html.append("<a href=\"#\" class=\"send-comment\">");
        // The label comes from a string resource and is HTML-encoded before it is placed in the
        // link.
        html.append(escapeHtml(context.getString(R.string.enviar)));
        html.append("</a>");
        html.append("</div>");
        html.append("</div>");
        html.append("</div>");
        html.append("</div>");
        html.append("</div>");
        html.append("</div>");

        return html.toString();
    }

    /**
     * Closes the container div opened in buildStyles and then loads jQuery and Bootstrap from
     * public CDNs. The inline script comes last because it uses jQuery's $ and binds handlers to
     * elements that must already be parsed above it.
     */
    private String buildScripts() {
        StringBuilder html = new StringBuilder();

        html.append("</div>");

        //Jquery
        html.append("<script src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.12.4/jquery.min.js\"></script>");

        // Latest compiled and minified JavaScript
        html.append("<!-- Latest compiled and minified JavaScript -->\n");
        // The integrity and crossorigin attributes make the browser check the downloaded Bootstrap
        // script against the given hash before running it.
        html.append("<script src=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.3.7/js/bootstrap.min.js\" ");
        html.append("integrity=\"sha384-Tc5IQib027qvyjSMfHjOMaLkfuWVxZxUPnCJA7l2mCWNIpG9mGCD8wGNIcPD7Txa\" crossorigin=\"anonymous\"></script>");

        //Soundcloud player api
        html.append("<script src=\"https://w.soundcloud.com/player/api.js\"></script>");


        //Media controls by javascript
        html.append("<script type=\"text/javascript\">");
        // When any video starts playing, every other video on the page is paused, so only one
        // plays at a time.
        html.append("var activated;");
        html.append("$('video').bind('play', function() {");
        html.append("activated = this;");
        html.append("$('video').each(function() {");
        html.append("if(this != activated) this.pause();");
        html.append("});");
        html.append("});");

        //Count comments;
        html.append("var numComs =");
        // numComs holds the live comment count in the page. It starts from the cube's count and is
        // increased by addMessageTolist.
        html.append(cube.comments_count);
        html.append(";");

        //Categories
        html.append("$('.categories p.pimg').click(function(){");
        // Each toggle checks whether its list is hidden, then swaps the icon between its on and
        // off images and adds or removes the open class, which restyles the header through the
        // p.open CSS rules.
        html.append("if($('div.row.cat-list').is(':hidden')){");
        html.append("$('.categories p img').attr('src', 'file:///android_asset/ic_categories_on.png');");
        // removeClass before addClass makes sure the header ends with exactly one open class,
        // whatever state it was in.
        html.append("$('.categories p').removeClass('open').addClass('open');");
        html.append("$('div.row.cat-list').show();");
        html.append("}else{");
        html.append("$('.categories p img').attr('src', 'file:///android_asset/ic_categories_off.png');");
        html.append("$('.categories p').removeClass('open');");
        html.append("$('div.row.cat-list').hide();");
        html.append("}");
        html.append("});");

        //Tags
        html.append("$('.etiquetas p.pimg').click(function(){");
        // The tag section uses the class name etiquetas, so these selectors must match the markup
        // written by buildTagsSection.
        html.append("if($('div.row.tags-list').is(':hidden')){");
        html.append("$('.etiquetas p img').attr('src', 'file:///android_asset/ic_tags_on.png');");
        html.append("$('.etiquetas p').removeClass('open').addClass('open');");
        html.append("$('div.row.tags-list').show();");
        html.append("}else{");
        html.append("$('.etiquetas p img').attr('src', 'file:///android_asset/ic_tags_off.png');");
        html.append("$('.etiquetas p').removeClass('open');");
        html.append("$('div.row.tags-list').hide();");
        html.append("}");
        html.append("});");

        //Comments
        html.append("$('.comments p.pimg').click(function(){");
        html.append("if($('div.row.comments-list').is(':hidden')){");
        html.append("$('.comments p img').attr('src', 'file:///android_asset/ic_comments_on.png');");
        html.append("$('.comments p.pimg').removeClass('open').addClass('open');");
        // Opening the comment list is animated; ok.scrollToBottom() runs only after the fast show
        // finishes, so it scrolls with the list already at full height.
        html.append("$('div.row.comments-list').show('fast', function(){");
        html.append("ok.scrollToBottom();});");
        html.append("}else{");
        html.append("$('.comments p img').attr('src', 'file:///android_asset/ic_comments_off.png');");
        html.append("$('.comments p.pimg').removeClass('open');");
        html.append("$('div.row.comments-list').hide();");
        html.append("}");
        html.append("});");


        //Comment send
        html.append("$('a.send-comment').click(function(e){");
        html.append("e.preventDefault();");
        html.append("ok.removeWebViewParentMargin();");
        // Which handler the send button gets is fixed when the page is built: without a token it
        // opens the login dialog, and with one it passes the textarea's text to
        // ok.sendCommentToServer.
        if(TextUtils.isEmpty(userToken)) {
            html.append("ok.showLoginDialog();");
        } else{
            html.append("ok.sendCommentToServer($('#user-com').val());");
        }
        html.append("});");


        //Add Message to list
        if(!TextUtils.isEmpty(userToken)) {

            // Only defined when a token exists. It raises numComs, rewrites the badge, prepends
            // the built comment markup and empties the textarea. Nothing in this page calls it, so
            // the caller must be outside the page.
            html.append("function addMessageTolist(){");
            html.append("numComs += 1;");
            html.append("$(\"div.comments p.pimg span\").text('').text('('+numComs+')');");
            // The comment markup is placed inside a single-quoted JavaScript string literal. That
            // is why buildCommentHtml must produce no unescaped single quotes, apart from the ones
            // it uses on purpose to splice in the textarea value.
            html.append("var htmlToIns = '");
            html.append(buildCommentHtml());
            html.append("';");
            html.append("$('div.comments-list-inner').prepend(htmlToIns);");
            html.append("$('#user-com').val('');");
            html.append("}");
        }
        html.append("</script>");

        //End document
        html.append("</body></html>");

        return html.toString();
    }

    /**
     * Same closing tags and library loads as buildScripts, but with no interactive script. It is
     * used for pages built with isCube false, which have no toggles or comment form.
     */
    private String buildFooter() {
        //End div container
        String html = "</div>";

        //Jquery
        html += "<script src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.12.4/jquery.min.js\"></script>";

        // Latest compiled and minified JavaScript
        html += "<!-- Latest compiled and minified JavaScript -->\n";
        html += "<script src=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.3.7/js/bootstrap.min.js\" ";
        html +=  "integrity=\"sha384-Tc5IQib027qvyjSMfHjOMaLkfuWVxZxUPnCJA7l2mCWNIpG9mGCD8wGNIcPD7Txa\" crossorigin=\"anonymous\"></script>";

        //End document
        html += "</body></html>";

        return html;
    }

    /**
     * Must be the first part of the page. It opens html, head and body, loads the stylesheets, and
     * leaves div.container open for the sections and the closing footer or script block.
     */
    private String buildStyles() {
        // getColor returns a packed ARGB int. For an opaque color such as 0xFF3F51B5, toHexString
        // gives "ff3f51b5", and substring(2) removes the alpha byte, giving "#3f51b5". This
        // assumes the hex string has all eight digits.
        String primaryColor = "#"+ Integer.toHexString(context.getResources().getColor(R.color.colorPrimary)).substring(2);
        String backgroundColor = "#"+ Integer.toHexString(context.getResources().getColor(R.color.backgroundColor)).substring(2);

        //Basic css code of webview
        String styles = "<!DOCTYPE html><html><head>";
        styles += "<!-- Latest compiled and minified CSS -->\n";
        // Bootstrap supplies the grid classes row and col-xs-* and the carousel styles that every
        // builder here relies on. The integrity hashes tie each stylesheet to its exact file.
        styles += "<link rel=\"stylesheet\" href=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.3.7/css/bootstrap.min.css\" integrity=\"sha384-BVYiiSIFeK1dGmJRAkycuHAHRg32OmUcww7on3RYdg4Va+PmSTsz/K68vbdEjh4u\" crossorigin=\"anonymous\">";
        styles += "<link rel=\"stylesheet\" href=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.3.7/css/bootstrap-theme.min.css\" integrity=\"sha384-rHyoN1iRsVXV4nD0JutlnGaslCJuC7uwjduW9SVrLvRYooPp2bWYgmgJQIXwl/Sp\" crossorigin=\"anonymous\">";
        // A local stylesheet from the app's assets is loaded after Bootstrap, so its rules
        // override Bootstrap's where both match.
        styles += "<link rel=\"stylesheet\" href=\"file:///android_asset/beqbe.css\" >";
        styles += "<style>";
        // Caps images and iframes at the container width and makes videos fill it, so embedded
        // media never needs horizontal scrolling in the WebView.
        styles += "img{max-width:100%!important}iframe{max-width:100%!important}video{width:100%!important; height:auto;}";

        //Similar qubes
        styles += "div.similar-qubes{margin:24px 0 12px;background:#00000000;border-radius:6px; padding:20px 4px 0px; border-style: solid; border-color:"+primaryColor+";}";
        styles += "div.similar-qubes p{color:"+primaryColor+";text-align:center;}";
        // The grid rules are shared by the similar-qubes block and the related-qubes listings, so
        // both three-column grids look the same.
        styles += ".similar-qubes .row .col-xs-4, .listings .row .col-xs-4{padding-left:1px!important;padding-right:1px!important;}";
        styles += ".similar-qubes .row, .listings .row {padding-left:13px!important;padding-right:13px!important;padding-bottom:2px;}";
        styles += ".similar-qubes img, .listings img{border-radius:6px;}";
        styles += ".similar-qubes a, .listings a{display:block;position:relative}";
        // Each cube's name is laid over the bottom of its thumbnail at a fixed 40px height, and
        // longer names are cut off by overflow:hidden.
        styles += ".similar-qubes span, .listings span{position:absolute;width:100%;left:0;bottom:0;font-size:12px;padding:4px;color:"+primaryColor+"!important;";
        styles += "background: rgba(255,255,255,0.9);border-bottom-left-radius: 6px;border-bottom-right-radius: 6px;height: 40px;overflow: hidden;}";

        //Minimum needed css for interactive sections
        styles += "div.comments, div.etiquetas, div.categories {margin:12px 0 12px;border-radius:6px;border:1px solid "+primaryColor+";}";
        // The lists of all three interactive sections start hidden. Only the jQuery click handlers
        // in buildScripts ever show them, so pages built with the plain footer keep them hidden.
        styles += "div.comments .row.comments-list, div.etiquetas .row.tags-list, div.categories .row.cat-list{display:none}";

        styles += "div.comments{background:"+backgroundColor+";}";
        styles += "div.comments .comments-list {padding:12px 0px 0px;}";
        styles += "div.comments .comments-list .row {margin-bottom:12px}";
        styles += "div.comments .comments-list .unique-com {padding:0px 2px;}";
        styles += "div.comments .comments-list .unique-com div.com-img img{width:60px;margin:0 auto;border-radius:100%;}";
        // The negative top margin pulls the text box up under the round avatar, and the matching
        // top padding keeps the text clear of it.
        styles += "div.comments .comments-list .unique-com div.unique-com-txt{padding-top:30px;text-align:center;margin-top:-30px;width:100%;background:#fff;border-radius:6px;}";
        styles += "div.comments .comments-list .unique-com div.unique-com-txt p{padding:0;color:"+primaryColor+";font-size:14px;}";
        styles += "div.comments .comments-list .unique-com div.unique-com-txt p small{color:#333;}";
        styles += "div.comments .comments-list .unique-com div.unique-com-txt a{color:#333;text-decoration:none}";

        styles += "div.comments div.comment-input {background: #fff;border-radius: 6px;margin: 2px;padding: 2px;}";
        styles += "div.comments div.comment-input textarea{padding:4px;width:100%;background:#eaeaea;border: none;border-radius: 6px;min-height: 70px;}";
        styles += "div.comments div.comment-input textarea:focus{outline-width: 0;}";
        styles += "div.comments div.comment-input a{padding: 10px 0;background:"+primaryColor+";display: block;color: #fff;";
        styles += "text-decoration:none;text-align: center;border-radius: 6px;margin-top: 0px;width: auto;}";

        styles += "div.comments p.pimg{background:#fff;border-radius:6px;position:relative;}";
        styles += "p.pimg{position:relative;}";
        styles += "div.comments p, div.etiquetas p, div.categories p{margin:0;text-align:center; padding:15px 0;}";
        styles += "div.comments p img, div.etiquetas p img, div.categories p img{width:30px;}";
        styles += "div.comments p.pimg span, div.etiquetas p.pimg span, div.categories p.pimg span{position:absolute;right: 16px;color: "+primaryColor+";font-size: 18px;}";
        // Once a header has the open class, its background becomes the primary color and the count
        // text turns white, so the open state is easy to see.
        styles += "div.comments p.open span, div.etiquetas p.open span, div.categories p.open span{color: #ffffff;}";
        styles += "div.comments p.open, div.etiquetas p.open, div.categories p.open{background:"+primaryColor+";border-bottom-left-radius: 6px;border-bottom-right-radius: 6px;}";

        styles += "div.etiquetas ul, div.categories ul{list-style:none;margin:0;padding:16px 10px;}";

        styles += "div.etiquetas ul li, div.categories ul li{padding: 0;display:inline-block;}";
        styles += "div.etiquetas ul li span, div.categories ul li span{margin: 0 16px;color:"+primaryColor+";font-size:18px}";
        styles += "div.etiquetas ul li a, div.categories ul li a{text-transform:capitalize;font-size:18px;color:#1a1a1a;}";

        styles += "</style></head><body>";

        //Start container content
        styles += "<div class=\"container\">";

        return styles;
    }


    private String buildSimilarQubes() {
        StringBuilder html = new StringBuilder();
        html.append("<div class=\"row\">");
        html.append("<div class=\"col-xs-12\">");
        html.append("<div class=\"similar-qubes\">");
        html.append("<div class=\"row\">");
        html.append("<div class=\"col-xs-12\">");
        html.append("<p>");
        // The heading comes straight from a string resource and is written as it is.
        html.append(context.getString(R.string.titulo_cubos_relacionados));
        html.append("</p>");
        html.append("</div>");
        html.append("</div>");
        html.append("<div class=\"row\">");

        // The counter is advanced inside the body so the row break can be tested after each tile.
        // With 7 cubes the rows hold 3, 3 and 1. With exactly 6, the loop opens an empty row that
        // the first of the closing tags below closes.
        for(int i = 0; i<cube.similar_qubes.size(); ){
            html.append("<div class=\"col-xs-4\">");
            html.append("<a href=\"custom:///gotoqube-");
            html.append(cube.similar_qubes.get(i).attached_qube.id);
            html.append("\"><img src=\"");
            html.append(cube.similar_qubes.get(i).attached_qube.thumbnail.getThumbUrlCrop());
                html.append("\">");
            html.append("<span>");
            // Cube names are HTML-encoded, while the id and thumbnail URL are written as they come
            // from the model.
            html.append(escapeHtml(cube.similar_qubes.get(i).attached_qube.name));
            html.append("</span>");
            html.append("</a>");
            html.append("</div>");
            i++;
            if(i%3==0){
                html.append("</div>");
                html.append("<div class=\"row\">");
            }
        }
        // Four closing tags: the current items row, the similar-qubes box, the outer column and
        // the outer row.
        html.append("</div>");
        html.append("</div>");
        html.append("</div>");
        html.append("</div>");

        return html.toString();
    }

    private String buildTagsSection() {

        StringBuilder html = new StringBuilder();
        html.append("<div class=\"row\">");
        html.append("<div class=\"col-xs-12\">");
        html.append("<div class=\"etiquetas\">");
        html.append("<div class=\"row\">");
        html.append("<div class=\"col-xs-12\">");
        html.append("<p class=\"pimg\"><img src=\"file:///android_asset/ic_tags_off.png\"/>");
        html.append("<span>(");
        html.append(cube.tag_list.size());
        html.append(")</span>");
        html.append("</p>");
        html.append("</div>");
        html.append("</div>");
        html.append("<div class=\"row tags-list\">");
        html.append("<div class=\"col-xs-12\">");
        html.append("<ul>");
        for(int i = 0; i<cube.tag_list.size(); ){
            html.append("<li>");
            html.append("<a href=\"custom:///etiqueta-");
            html.append(escapeHtml(cube.tag_list.get(i)));
            html.append("\">");
            html.append(escapeHtml(cube.tag_list.get(i)));
            html.append("</a>");
            i++;
            // A separator dot follows every tag except the last, so for two tags there is one dot.
            if(i<cube.tag_list.size()){
                html.append("<span>\u00b7</span>");
            }
            html.append("</li>");
        }
        html.append("</ul>");
        html.append("</div>");
        html.append("</div>");
        html.append("</div>");
        html.append("</div>");
        html.append("</div>");

        return html.toString();
    }

    /**
     * Maps each known gotowebinar kind to its button text. Any other kind, such as one that only
     * contains "gotowebinar", gets an empty label.
     */
    private String getWebinarButtonLabel(String kind) {
        if("gotowebinar4".equals(kind)){
            return context.getString(R.string.inscribe_to_webinar);
        }else if("gotowebinar2".equals(kind)){
            return context.getString(R.string.go_to_webinar);
        }else if("gotowebinar3".equals(kind) || "gotowebinar1".equals(kind)){
            return context.getString(R.string.watch_video);
        }
        return "";
    }

    /**
     * String.valueOf turns null into the text "null", so a null value shows up literally instead
     * of failing. htmlEncode also encodes quotes and apostrophes, which keeps encoded values from
     * breaking the single-quoted JavaScript string in buildScripts.
     */
    private static String escapeHtml(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Builds the markup for a comment entry that the page inserts after sending. Without a stored
     * profile it returns an empty string, and addMessageTolist still raises the count but inserts
     * nothing.
     */
    private String buildCommentHtml() {
        ProfileController profileController = ProfileController.getInstance(context);
        Profile profile = profileController.getProfile();

        if(null != profile) {
            String html = "<div class=\"row\">";
            html += "<div class=\"col-xs-12\">";
            html += "<div class=\"unique-com\">";
            html += "<div class=\"com-img\">";
            html += "<a href=\"custom:///gotoprofile-" + profile.id + "\"><img class=\"img-responsive comment-user-avatar\"";
            html += " src=\"" + escapeHtml(profile.thumbnail) + "\"";
            html += "></a>";
            html += "</div>";
            html += "<div class=\"unique-com-txt\">";
            html += "<p><small><a href=\"custom:///gotoprofile-" + profile.id + "\">" + escapeHtml(profile.name) + "</a></small>";
            // The quotes here deliberately end and restart the surrounding JavaScript string. At
            // run time jQuery puts the textarea value into a detached div with text() and reads it
            // back with html(), so the comment text is HTML-escaped before it is inserted.
            html += "<br>'+$('<div>').text($('#user-com').val()).html()+'<br>";
            // The time is formatted in Java when the page is built, so every comment added from
            // this page shows the build time, not the time it was sent.
            html += "<small>" + DateFormat.format("dd.MM.yyyy HH:mm", new Date()).toString() + "</small></p>";
            html += "</div>";
            html += "</div>";
            html += "</div>";
            html += "</div>";

            return html;
        }else{
            return "";
        }
    }

    /**
     * Every kind is wrapped in a row, a column and an h5 title, all closed at the end. The early
     * returns of "" drop that wrapper too, so an ingredient without the data its kind needs adds
     * nothing at all. A kind that no branch matches yields only the title block.
     */
    private String buildIngredient(Ingredient ingredient) {
        StringBuilder html = new StringBuilder();
        //Basic bootstrap row
        html.append("<div class=\"row\">");
        html.append("<div class=\"col-xs-12\">");
        html.append("<h5>");
        if (!TextUtils.isEmpty(ingredient.title)) {
            // The title is written as it is, not encoded, so any markup in it is rendered.
            html.append(ingredient.title);
        }
        html.append("</h5>");
        if ("text".equalsIgnoreCase(ingredient.kind)) {

            if (!TextUtils.isEmpty(ingredient.text)) {
                // Text ingredients are written as raw HTML, so their formatting markup shows as it
                // is.
                html.append(ingredient.text);
            }
        } else if ("carousel".equalsIgnoreCase(ingredient.kind)) {

            // An empty filePath means the images come from one of the cube's galleries. A
            // non-empty one means a single local image, handled in the else branch.
            if (TextUtils.isEmpty(ingredient.filePath)) {
                //Carousel bootstrap
                if (cube.galleries == null) {
                    return "";
                }

                for (GalleryItem galleryItem : cube.galleries) {
                    Gallery gallery = galleryItem.gallery;
                    // The gallery is matched by element_id, and an empty file list is skipped. The
                    // element_id also becomes the carousel's DOM id, which the indicators and
                    // controls point to with #id.
                    if (gallery.id == ingredient.element_id && gallery.file_names.size() > 0) {
                        html.append("<div id=\"");
                        html.append(ingredient.element_id);
                        html.append("\" class=\"carousel slide\">");

                        //Indicators
                        html.append("<!-- Indicators -->\n");

                        //remove indicators in case of only one element
                        if (galleryItem.gallery.file_names.size() > 1) {
                            // With one image there are no indicators. With three, three li
                            // elements are written, with data-slide-to 0, 1 and 2, and only the
                            // first is active.
                            html.append(("<ol class=\"carousel-indicators\">\n"));
                            for (int i = 0; i < galleryItem.gallery.file_names.size(); i++) {
                                if (i == 0) {
                                    //first slide
                                    html.append("<li data-target=\"#");
                                    html.append(ingredient.element_id);
                                    html.append("\" data-slide-to=\"0\" class=\"active\"></li>\n");
                                } else {
                                    html.append("<li data-target=\"#");
                                    html.append(ingredient.element_id);
                                    html.append("\" data-slide-to=\"");
                                    html.append(i);
                                    html.append("\"></li>\n");
                                }
                            }
                            html.append(("</ol>\n"));
                        }

                        //Wrapper for slides
                        html.append("<div class=\"carousel-inner\" role=\"listbox\">\n");
                        for (int i = 0; i < galleryItem.gallery.file_names.size(); i++) {
                            // Bootstrap shows only the active item, so exactly the first slide is
                            // marked active and the rest start hidden.
                            if (i == 0) {
                                //first slide
                                html.append("<div class=\"item active\">\n");
                            } else {
                                html.append("<div class=\"item\">\n");
                            }
                            // A slide is wrapped in a link only when its file has a url, and the
                            // closing tag uses the same test, so opening and closing tags always
                            // match.
                            if (!TextUtils.isEmpty(galleryItem.gallery.file_names.get(i).url)) {
                                html.append("<a href=\"");
                                html.append(galleryItem.gallery.file_names.get(i).url);
                                html.append("\">\n");
                            }
                            html.append(
                                    "<img class=\"img-responsive center-block\"  src=\"");
                            html.append(galleryItem.gallery.file_names.get(i).getMaxUrl());
                            html.append("\" alt=\"\">\n");
                            if (!TextUtils.isEmpty(galleryItem.gallery.file_names.get(i).url)) {
                                html.append("</a>\n");
                            }
                            html.append("<div class=\"carousel-caption\">\n");
                            html.append("</div>");
                            html.append("</div>");
                        }
                        html.append("</div>");
                        //End wrapper for slides

                        //Controls - only shown when there is more than one gallery file
                        if (galleryItem.gallery.file_names.size() > 1) {
                            html.append("<a class=\"left carousel-control\" href=\"#");
                            html.append(ingredient.element_id);
                            html.append(
                                    "\" role=\"button\" data-slide=\"prev\" style=\"background: none !important; filter: none !important; progid:none !important;\">\n");
                            html.append("<span class=\"glyphicon glyphicon-chevron-left\" aria-hidden=\"true\"></span>\n");
                            html.append("<span class=\"sr-only\">Previous</span>\n");
                            html.append("</a>");

                            html.append("<a class=\"right carousel-control\" href=\"#");
                            html.append(ingredient.element_id);
                            html.append(
                                    "\" role=\"button\" data-slide=\"next\" style=\"background: none !important; filter: none !important; progid:none !important;\">\n");
                            html.append("<span class=\"glyphicon glyphicon-chevron-right\" aria-hidden=\"true\"></span>\n");
                            html.append("<span class=\"sr-only\">Next</span>\n");
                            html.append("</a>");
                        }

                        html.append(("</div>"));

                        // Only the first matching gallery is rendered. If none matches, the
                        // ingredient shows only its title.
                        break;
                    }
                }

            } else {
                //It is a new local created cube which contain only a single image
                //Carousel bootstrap
                html.append("<div class=\"carousel-inner\" role=\"listbox\">\n");
                html.append("<div class=\"item active\">\n");
                html.append("<img class=\"img-responsive center-block\"  src=\"file:///");
                html.append(ingredient.filePath);
                html.append("\" alt=\"\">\n");
                html.append("</div>");
                html.append(("</div>"));
            }
        } else if ("audio".equalsIgnoreCase(ingredient.kind)) {
            // Needs either a local file or a remote text value. The local file wins, and otherwise
            // getOriginalUrl turns the text into the source URL.
            if (TextUtils.isEmpty(ingredient.filePath) && TextUtils.isEmpty(ingredient.text)) {
                return "";
            }

            //Audio controls
            html.append("<audio style=\"width:100%\" controls>");
            html.append("<source src=\"");
            if (!TextUtils.isEmpty(ingredient.filePath)) {
                html.append("file:///");
                html.append(ingredient.filePath);
            } else {
                //Get original URL
                html.append(ingredient.getOriginalUrl(ingredient.text));
            }
            html.append("\" >");
            html.append("Your browser does not support the audio element.");
            html.append("</audio>");
        } else if ("slideshareaaa".equalsIgnoreCase(ingredient.kind)) {
            html.append(ingredient.configs.url);
        } else if ("slideshare".equalsIgnoreCase(ingredient.kind)) {

            if (ingredient.configs == null || TextUtils.isEmpty(ingredient.configs.url)) {
                return "";
            }

            //Iframe player
            html.append("<iframe height=\"250\" width=\"100%\" scrolling=\"no\" frameborder=\"no\" src=\"");
            if (!ingredient.configs.url.startsWith("https") && !ingredient.configs.url
                    .startsWith("http")) {
                html.append("https:");
            }
            html.append(ingredient.configs.url);
            html.append("\"></iframe>");
        } else if ("music".equalsIgnoreCase(ingredient.kind) || "slideshare"
                .equalsIgnoreCase(ingredient.kind)) {

            // Needs both text and a configured URL. When the URL has no scheme, "https:" is added
            // if the text mentions mixcloud.com and "http:" otherwise.
            if (TextUtils.isEmpty(ingredient.text) || ingredient.configs == null || TextUtils.isEmpty(ingredient.configs.url)) {
                return "";
            }

            //Iframe player
            html.append("<iframe height=\"250\" width=\"100%\" scrolling=\"no\" frameborder=\"no\" src=\"");
            if (!TextUtils.isEmpty(ingredient.text)) {
                if (!ingredient.configs.url.startsWith("https") && !ingredient.configs.url
                        .startsWith("http")) {
                    if(ingredient.text.contains("mixcloud.com")) {
                        html.append("https:");
                    }else{
                        html.append("http:");
                    }
                }
            }
            html.append(ingredient.configs.url);
            html.append("\"></iframe>");
        } else if ("video".equalsIgnoreCase(ingredient.kind)) {

            // The local branch runs when there is a file path or no text at all. Otherwise the
            // text is treated as a remote address.
            if (!TextUtils.isEmpty(ingredient.filePath) || TextUtils.isEmpty(ingredient.text)) {
                //Local video controls
                if (!TextUtils.isEmpty(ingredient.filePath)) {
                    html.append("<video preload=\"auto\" controls poster=\"file:///");
                    html.append(ingredient.filePath);
                    html.append("\">");
                } else {
                    html.append("<video preload=\"auto\" controls>");
                }
                html.append("<source src=\"file:///");
                // The source is the file path unless that path ends in .jpg and a videoPath
                // exists. Example: filePath "a/thumb.jpg" with videoPath "a/clip.mp4" gives poster
                // thumb.jpg and source clip.mp4, while filePath "a/clip.mp4" is both poster and
                // source.
                if ((!TextUtils.isEmpty(ingredient.filePath) && !ingredient.filePath
                        .endsWith(".jpg")) || TextUtils.isEmpty(ingredient.videoPath)) {
                    html.append(ingredient.filePath);
                } else {
                    html.append(ingredient.videoPath);
                }
                html.append("\"  />");
                html.append("</video>");
            } else {

                // Full http or https links are embedded through the matching site's player. A link
                // for any other host writes no player, leaving only the title.
                if (ingredient.text.startsWith("http://") || ingredient.text.startsWith("https://")) {
                    //External iframe

                    if (ingredient.text.contains("youtu")) {

                        //youtube video
                        String[] url;
                        if (!ingredient.text.contains("?v=")) {
                            url = ingredient.text.split("\\?")[0].split("/");
                        } else {
                            url = ingredient.text.split("\\?v=");
                        }
                        String videoId = url[url.length - 1];
                        if (videoId.contains("&")) {
                            String[] videoIdArray = videoId.split("&");
                            videoId = videoIdArray[0];
                        }

                        //Iframe player
                        html.append("<iframe scrolling=\"no\" width=\"100%\" height=\"250\" frameborder=\"0\" src=\"");
                        html.append("https://www.youtube.com/embed/");
                        html.append(videoId);
                        html.append("\" webkitallowfullscreen mozallowfullscreen allowfullscreen></iframe>");
                    } else if (ingredient.text.contains("dailymotion")) {

                        //Dailymotion video
                        String[] url = ingredient.text.split("/");
                        String videoId = url[url.length - 1];
                        String[] videoIdArray = videoId.split("_");
                        videoId = videoIdArray[0]; //get just the video id

                        //Iframe player
                        html.append("<iframe frameborder=\"0\" width=\"100%\" height=\"250\" ");
                        html.append(
                                "src=\"https://www.dailymotion.com/embed/video/");
                        html.append(videoId);
                        html.append(
                                "\" webkitallowfullscreen mozallowfullscreen allowfullscreen></iframe>");
                    } else if (ingredient.text.contains("vimeo")) {

                        //Vimeo video
                        String[] url = ingredient.text.split("/");
                        String videoId = url[url.length - 1];

                        //Iframe player
                        html.append("<iframe width=\"100%\" height=\"250\" frameborder=\"0\" ");
                        html.append("src=\"https://player.vimeo.com/video/");
                        html.append(videoId);
                        html.append(
                                "\" webkitallowfullscreen mozallowfullscreen allowfullscreen></iframe>");
                    }
                } else {

                    //Remote video
                    if (ingredient.configs != null && !TextUtils.isEmpty(ingredient.configs.url)) {

                        html.append(
                                "<video preload=\"auto\" controls poster=\"");
                        String url = "https://media-cdn.example/api/file/%s/convert?w=1024&h=1024&fit=max";
                        html.append(String.format(url, ingredient.configs.url));
                        html.append("\">");
                    } else if (!TextUtils.isEmpty(ingredient.filePath)) {

                        html.append("<video preload=\"auto\" controls poster=\"file:///");
                        html.append(ingredient.filePath);
                        html.append("\">");
                    } else {

                        html.append("<video preload=\"auto\" controls>");
                    }

                    html.append("<source src=\"");
                    html.append(ingredient.getOriginalUrl(ingredient.text));
                    html.append("\"  />");
                    html.append("</video>");
                }
            }
        } else if ("rrss".equalsIgnoreCase(ingredient.kind)) {

            if (TextUtils.isEmpty(ingredient.text)) {
                return "";
            }

            // The text must be JSON. Malformed input makes Gson throw a parse exception, which is
            // not caught here, so it escapes buildIngredient and the constructor.
            JsonElement element = new JsonParser().parse(ingredient.text);

            html.append("<div class=\"rrss-container\">");
            // Only a JSON array produces links. Any other JSON value leaves the rrss container
            // empty. Each element must be a primitive, since getAsString is called on it.
            if (element.isJsonArray()) {

                JsonArray jsonArray = element.getAsJsonArray();
                for (int i = 0; i < jsonArray.size(); i++) {
                    String link = jsonArray.get(i).getAsString();

                    html.append("<div class=\"user-links\">");
                    html.append("<a class=\"fa-stack user-links__icon\" href=\"");
                    html.append(link);
                    html.append("\">");

                    if (link.startsWith("https://twitter.com") || link
                            .startsWith("https://www.twitter.com") || link
                            .startsWith("http://twitter.com") || link
                            .startsWith("http://www.twitter.com") || link
                            .startsWith("twitter.com") || link.startsWith("www.twitter.com")) {

                        html.append("<i class=\"fa fa-stack-2x icon-twitter\"></i>");
                    } else if (link.startsWith("https://facebook.com") || link
                            .startsWith("https://www.facebook.com") || link
                            .startsWith("http://facebook.com") || link
                            .startsWith("http://www.facebook.com") || link
                            .startsWith("facebook.com") || link.startsWith("www.facebook.com")) {

                        html.append(
                                "<i class=\"fa fa-stack-2x icon-facebook\"></i>");
                    } else if (link.startsWith("https://linkedin.com") || link
                            .startsWith("https://www.linkedin.com") || link
                            .startsWith("http://linkedin.com") || link
                            .startsWith("http://www.linkedin.com") || link
                            .startsWith("linkedin.com") || link.startsWith("www.linkedin.com")) {

                        html.append(
                                "<i class=\"fa fa-stack-2x icon-linkedin\"></i>");
                    } else if (link.startsWith("https://instagram.com") || link
                            .startsWith("https://www.instagram.com") || link
                            .startsWith("http://instagram.com") || link
                            .startsWith("http://www.instagram.com") || link
                            .startsWith("instagram.com") || link.startsWith("www.instagram.com")) {

                        html.append(
                                "<i class=\"fa fa-stack-2x icon-instagram\"></i>");
                    } else if (link.startsWith("https://pinterest.com") || link
                            .startsWith("https://www.pinterest.com") || link
                            .startsWith("http://pinterest.com") || link
                            .startsWith("http://www.pinterest.com") || link
                            .startsWith("pinterest.com") || link.startsWith("www.pinterest.com")) {

                        html.append(
                                "<i class=\"fa fa-stack-2x icon-pinterest\"></i>");
                    } else if (link.startsWith("https://flickr.com") || link
                            .startsWith("https://www.flickr.com") || link
                            .startsWith("http://flickr.com") || link
                            .startsWith("http://www.flickr.com") || link
                            .startsWith("flickr.com") || link.startsWith("www.flickr.com")) {

                        html.append(
                                "<i class=\"fa fa-stack-2x icon-flickr\"></i>");
                    } else if (link.startsWith("https://tumblr.com") || link
                            .startsWith("https://www.tumblr.com") || link
                            .startsWith("http://tumblr.com") || link
                            .startsWith("http://www.tumblr.com") || link
                            .startsWith("tumblr.com") || link.startsWith("www.tumblr.com")) {

                        html.append(
                                "<i class=\"fa fa-stack-2x icon-tumblr\"></i>");
                    } else if (link.startsWith("https://youtube.com") || link
                            .startsWith("https://www.youtube.com") || link
                            .startsWith("http://youtube.com") || link
                            .startsWith("http://www.youtube.com") || link
                            .startsWith("youtube.com") || link.startsWith("www.youtube.com") || link
                            .startsWith("https://youtu.be") || link
                            .startsWith("https://www.youtu.be") || link
                            .startsWith("http://youtu.be") || link
                            .startsWith("http://www.youtu.be") || link
                            .startsWith("youtu.be") || link.startsWith("www.youtu.be")) {

                        html.append(
                                "<i class=\"fa fa-stack-2x icon-youtube\"></i>");
                    } else if (link.startsWith("https://plus.google.com") || link
                            .startsWith("https://plus.google.com") || link
                            .startsWith("plus.google.com")) {

                        html.append(
                                "<i class=\"fa fa-stack-2x icon-google-plus\"></i>");
                    } else {

                        //Next networks are not well represented in our fontawesome
                        if (link.startsWith("https://www.appsite.example") || link
                                .startsWith("https://appsite.example") || link
                                .startsWith("http://appsite.example") || link
                                .startsWith("http://www.appsite.example") || link
                                .startsWith("appsite.example")) {

                            html.append(
                                    "<i class=\"fa fa-stack-2x icon-google-plus\"></i>");
                        } else {
                            html.append("<i class=\"fa fa-stack-2x icon-link\"></i>");
                        }
                    }
                    html.append("</a></div>");
                }
            }
            html.append("</div>");
        } else if ("related-qubes".equalsIgnoreCase(ingredient.kind)) {

            // Same three-column grid as the similar cubes, but the cubes come from the listing
            // whose id equals element_id and which is not empty. Only the first such listing is
            // used.
            if (cube.listings == null) {
                return "";
            }

            //Related qubes grid
            html.append("<div class=\"listings\">");
            for (ListingItems listing : cube.listings) {
                if (listing.listing.id == ingredient.element_id && listing.listing.qubes.size() > 0) {

                    html.append("<div class=\"row\">");
                    for (int i = 0; i < listing.listing.qubes.size(); ) {

                        html.append("<div class=\"col-xs-4\">");
                        html.append("<a style=\"display:block\" href=\"custom:///gotoqube-");
                        html.append(listing.listing.qubes.get(i).attached_qube.id);
                        html.append("\"><img src=\"");
                        html.append(listing.listing.qubes.get(i).attached_qube.thumbnail.getThumbUrlCrop());
                            html.append("\">");
                        html.append("<span>");
                        html.append(escapeHtml(listing.listing.qubes.get(i).attached_qube.name));
                        html.append("</span>");
                        html.append("</a>");
                        html.append("</div>");
                        i++;
                        // A row is closed and a new one opened after every third tile. With 4
                        // cubes the rows hold 3 and 1.
                        if (i % 3 == 0) {
                            html.append("</div>");
                            html.append("<div class=\"row\">");
                        }
                    }

                    html.append("</div>");
                    break;
                }
            }
            // The listings wrapper is always closed, so a listing that does not match leaves an
            // empty wrapper under the title.
            html.append("</div>");
        } else if ("banner".equalsIgnoreCase(ingredient.kind)) {

            // A banner needs a configured asset. Its image comes from getMaxUrl, and the link
            // wraps it only when a URL is set.
            if (ingredient.configs.asset == null) {
                return "";
            }

            String bannerUrl = ingredient.configs.url;

            //Banner img tag wrapped in a link if a link is defined
            if (!TextUtils.isEmpty(bannerUrl)) {
                if (!bannerUrl.contains("http")) {
                    bannerUrl = "http://" + bannerUrl;
                }
                html.append("<a href=\"");
                html.append(bannerUrl);
                html.append("\">\n");
            }

            html.append(
                    "<img class=\"img-responsive center-block\"  src=\"");
            html.append(ingredient.configs.asset.getMaxUrl());
            html.append("\" alt=\"\">\n");

            //Close a tag in case of link is defined
            if (!TextUtils.isEmpty(bannerUrl)) {
                html.append("</a>\n");
            }
        } else if ("google_map".equalsIgnoreCase(ingredient.kind)) {

            // Map and form ingredients store ready-made embed markup in text, which is written as
            // it is.
            html.append(ingredient.text);
        } else if ("google_form".equalsIgnoreCase(ingredient.kind)) {

            html.append(ingredient.text);
        } else if ("link_preview".equalsIgnoreCase(ingredient.kind)) {

            if (ingredient.text != null && !ingredient.text.isEmpty()) {
                // The text is JSON parsed into a LinkPreview. A preview is written only when its
                // url is not empty, showing the encoded description and the image linked to the
                // url.
                LinkPreview linkPreview = new Gson().fromJson(ingredient.text, LinkPreview.class);
                if (linkPreview != null && !linkPreview.url.isEmpty()) {
                    html.append(escapeHtml(linkPreview.description));
                    html.append("<p></p>");
                    html.append("<a href=\"");
                    if (!linkPreview.url.contains("http")) {
                        linkPreview.url = "http://" + linkPreview.url;
                    }
                    html.append(escapeHtml(linkPreview.url));
                    html.append("\">\n");
                    html.append("<img class=\"img-responsive center-block\"  src=\"");
                    html.append(escapeHtml(linkPreview.imageUrl));
                    html.append("\" alt=\"\">\n");
                    html.append("</a>\n");
                    html.append("<p></p>");
                }
            }
        } else {
            if (ingredient.kind != null && ingredient.kind.contains("gotowebinar")) {
                html.append("<div class=\"boxed-section\">");
                html.append("<div class=\"alert alert-light\">");
                html.append("<a class=\"btn btn-primary btn-lg btn-block\" href=\"");
                html.append("custom:///gotowebinar-");
                html.append(ingredient.id);
                html.append("\" role=\"button\">");
                html.append(getWebinarButtonLabel(ingredient.kind));
                html.append("</a>");
                html.append("</div></div>");
            }
        }
        // Closes the column and row opened at the top. Every branch that does not return early
        // reaches this line.
        html.append("</div></div>");

        return html.toString();
    }

    /**
     * Returns the page assembled in the constructor. Every call returns the same string.
     */
    public String getHtml() {
        return html;
    }
}

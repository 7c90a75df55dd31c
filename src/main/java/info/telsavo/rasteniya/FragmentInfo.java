/*
 * Presents a fixed list of nine reference documents, each title paired with the base name of an
 * HTML asset. The chosen one goes to the host as ACTION_INFO_VIEW with its file name and title. On
 * tablets the first document is sent when setup first runs, and the retained instance keeps that
 * flag across rotation. The host must implement OnActionListener.
 */
package info.telsavo.rasteniya;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import info.telsavo.rasteniya.util.IConstants;

import java.util.ArrayList;

public class FragmentInfo extends Fragment implements IConstants {
	public static final String TAG = "FragmentInfo";

	// общие элементы интерфейса
	private ListView infoListView;

	private ArrayList<HtmlContent> infoList;

	private OnActionListener actionListener;
	/**
	 * Set by the first displayContent call, automatic or from a tap, which stops setup from
	 * opening the first document again.
	 */
	private boolean isDisplayed;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			actionListener = (OnActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					"Parent must implement On...SelectedListener");
        }
		setRetainInstance(true); // Для сохранения Фрагмента при изменении конфигурации
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		infoListView = (ListView) inflater.inflate(R.layout.info, container, false);
		infoListView.setOnItemClickListener(infoClickListener);
		return infoListView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setup();
	}

	private void setup() {
		// Rebuilt on every setup; the order of the adds is the order shown and the index passed on
		// a tap.
		infoList = new ArrayList<HtmlContent>();

		infoList.add(new HtmlContent("Введение", "doc1"));
		infoList.add(new HtmlContent("Действующие вещества", "doc2"));
		infoList.add(new HtmlContent("Морфология растений", "doc3"));
        infoList.add(new HtmlContent("Общие правила безопасности", "doc4"));
        infoList.add(new HtmlContent("Правила сбора и сушки", "doc5"));
        infoList.add(new HtmlContent("Правила хранения", "doc6"));
		infoList.add(new HtmlContent("Приготовление лекарственных препаратов",
				"doc7"));
		infoList.add(new HtmlContent("Систематизация растений по болезням",
				"doc8"));
		infoList.add(new HtmlContent("Copyright", "doc9"));

		// feeding adapter
		infoListView.setAdapter(new DataAdapter());

		// The list was just filled, so the size check always passes, and on a tablet the first
		// entry, "doc1", is opened.
		if (!isDisplayed && Globals.getInstance().isTablet() && infoList.size() > 0) {
			displayContent(0);
		}
	}

	private AdapterView.OnItemClickListener infoClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			displayContent(position);
		}
	};

	private void displayContent(int n) {
		isDisplayed = true;
		Bundle data = new Bundle();

		// "type" carries the file name that FragmentInfoView reads back.
		data.putInt("action", ACTION_INFO_VIEW);
		// Example: the fourth row sends "doc4".
		data.putString("type", infoList.get(n).fileName);
		data.putString("title", infoList.get(n).name);
		actionListener.OnAction(data);
	}

	class DataAdapter extends ArrayAdapter<HtmlContent> {
		DataAdapter() {
			// The adapter is bound to the list created in the same setup call.
			super(getActivity(), R.layout.item_info, infoList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				convertView = inflater.inflate(R.layout.item_info, parent, false);

				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Stores the current position in the recycled holder each time the row is drawn.
			holder.id = position;
			holder.text.setText(infoList.get(position).name);

			return convertView;
		}
	}

	static class ViewHolder {
		int id;
		TextView text;
	}

	public interface OnActionListener {
		public void OnAction(Bundle data);
	}

	/**
	 * Pairs a display title with the base name that FragmentInfoView turns into an html asset
	 * path.
	 */
	private class HtmlContent {
		public String name;
		public String fileName;

		public HtmlContent(String name, String fileName) {
			this.name = name;
			this.fileName = fileName;
		}
	}
}
